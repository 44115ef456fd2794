package cn.com.garrolix.xrm.setting;

import cn.com.garrolix.corelib.rest.RestResponseContainer;

/**
 * Response container of the password change; only its error code and message are read.
 */
public class ChangePasswordResponse extends RestResponseContainer<Object> {
}
