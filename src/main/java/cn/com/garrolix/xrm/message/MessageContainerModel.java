/*
 * Binds the shared REST response container to an UnreadMessageModel payload.
 */
package cn.com.garrolix.xrm.message;

import cn.com.garrolix.corelib.rest.RestResponseContainer;

public class MessageContainerModel extends RestResponseContainer<UnreadMessageModel> {

}
