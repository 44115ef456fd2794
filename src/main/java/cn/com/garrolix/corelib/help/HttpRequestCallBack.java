package cn.com.garrolix.corelib.help;

/**
 * 请求回调
 */
public interface HttpRequestCallBack {

    /**
     * 成功回调
     * @param content
     */
    void onSuccess(String content);

    /**
     * 失败回调
     * @param statusCode
     * @param responseBody
     */
    void onFailure(int statusCode, byte[] responseBody);

}
