package cn.com.garrolix.xrm.menu;

import cn.com.garrolix.corelib.rest.RestResponseContainer;

/**
 * Response container whose payload is a single MobileSystemMenuModel.
 */
public class MobileMenuContainer extends RestResponseContainer<MobileSystemMenuModel> {
}
