package cn.com.garrolix.xrm.message;

import cn.com.garrolix.corelib.rest.RestResponseContainer;

/**
 * REST response wrapper whose payload is a base64 icon.
 */
public class MessageIconContainer extends RestResponseContainer<String> {
}
