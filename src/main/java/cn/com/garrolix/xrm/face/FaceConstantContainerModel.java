/*
 * Binds RestResponseContainer to FaceConstantModel so a response carrying face configuration can
 * be parsed.
 */
package cn.com.garrolix.xrm.face;

import cn.com.garrolix.corelib.rest.RestResponseContainer;

public class FaceConstantContainerModel extends RestResponseContainer<FaceConstantModel> {
}
