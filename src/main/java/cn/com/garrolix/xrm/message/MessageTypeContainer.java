package cn.com.garrolix.xrm.message;

import cn.com.garrolix.corelib.rest.RestResponseContainer;

import java.util.List;

/**
 * REST response wrapper whose payload is a list of MessageTypeModel.
 */
public class MessageTypeContainer extends RestResponseContainer<List<MessageTypeModel>> {
}
