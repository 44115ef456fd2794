/*
 * Envelope that fastjson fills from the server's ErrorCode, Message and Data keys. Callers such as
 * ContactManager treat ErrorCode 0 as success and only then read Data, whose concrete type comes
 * from the caller's TypeReference.
 */
package cn.com.garrolix.corelib.rest;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 服务器统一返回格式 {ErrorCode, Message, Data}
 */
public class RestResponseContainer<T> {
    @JSONField(name = "ErrorCode")
    private int errorCode;
    @JSONField(name = "Message")
    private String message;
    @JSONField(name = "Data")
    private T data;

    /**
     * The no-argument constructor lets fastjson create the object before setting fields.
     */
    public RestResponseContainer() {
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
