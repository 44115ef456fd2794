package cn.com.garrolix.xrm.client;

import cn.com.garrolix.corelib.rest.RestResponseContainer;

/**
 * 返回容器
 */
public class IsFaceIdentityContainerModel extends RestResponseContainer<IsFaceIdentityModel> {
}
