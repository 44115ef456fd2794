package cn.com.garrolix.xrm.version;

import cn.com.garrolix.corelib.rest.RestResponseContainer;

/**
 * Response container whose payload is a single VersionModel.
 */
public class VersionContainerModel extends RestResponseContainer<VersionModel> {
}
