/*
 * Holder pairing an HTTP status code with the response body already converted to type T.
 */
package cn.com.garrolix.corelib.http;

/**
 * HTTP 状态码与解析后的响应体
 */
public class HttpResponse<T> {
    private int code;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
