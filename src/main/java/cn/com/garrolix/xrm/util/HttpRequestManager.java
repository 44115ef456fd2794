/*
 * Sends multipart form POSTs for a face check flow and hands the server's reply to a
 * HttpRequestCallBack. getBizToken and verify build the form fields, wrap the caller's callback in
 * HttpCallBackWrapper and pass both to sendMultipartRequest. That method runs the blocking OkHttp
 * call as a jdeferred background task and routes the result to onSuccess or onFailure. On failure
 * the wrapper replaces an error text that is empty or not a JSON object with a JSON FaceError
 * carrying the request id.
 */
package cn.com.garrolix.xrm.util;

import android.content.Context;

import cn.com.garrolix.corelib.help.HttpRequestCallBack;
import cn.com.garrolix.corelib.utils.JsonUtils;

import com.alibaba.fastjson.JSON;
import com.aux_home.appcss.experimental.util.Logger;
import com.aux_home.appcss.experimental.util.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

public class HttpRequestManager {
    // 请求超时时间
    public static final int TIMEOUT = 10 * 1000;
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpRequestManager.class);
    public static final String FACE = "face";
    private static HttpRequestManager instance;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static HttpRequestManager getInstance() {
        if (instance == null) {
            instance = new HttpRequestManager();
        }
        return instance;
    }


    /**
     * Posts sign, sign_version, biz_token and the raw meglive_data bytes as a file part, with type
     * appended as a query parameter; type 2 posts to url + "?type=2". The bizToken becomes the
     * wrapper's request id, so a failure reply can be matched back to this token.
     */
    public void verify(final Context context, String url, int type, String sign, String signVersion, String bizToken,
                       byte[] meglive_data, HttpRequestCallBack listener) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        MultipartBody body = builder.setType(MultipartBody.FORM)
                .addFormDataPart("sign",sign)
                .addFormDataPart("sign_version",signVersion)
                .addFormDataPart("biz_token",bizToken)
                .addFormDataPart("meglive_data","meglive_data", RequestBody.create(null,meglive_data))
                .build();

        // Reassigning the parameter means sendMultipartRequest calls the wrapper rather than the
        // caller's callback directly.
        listener = new HttpCallBackWrapper(bizToken, listener);
        sendMultipartRequest(context, url + "?type=" + type, body, new HashMap<String, String>(), listener);

    }

    public void getBizToken(final Context context,
                            String url,
                            String sign,
                            String signVersion,
                            String livenessType,
                            int comparisonType,
                            String idcardname,
                            String idcardnumber,
                            String uuid,
                            byte[] image_ref1,
                            String security_level,
                            HttpRequestCallBack listener) {
        LOGGER.info(FACE,"url:" + url + ";signVersion:" + signVersion + ";livenessType:" + livenessType
                + ";comparisonType:" + comparisonType + ";idcardname:" + idcardname + ";idcardnumber:" + idcardnumber);

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("sign_version",signVersion);
        builder.addFormDataPart("liveness_type",livenessType);
        builder.addFormDataPart("comparison_type","" +comparisonType);
        builder.addFormDataPart("sign",sign);
        builder.addFormDataPart("security_level",security_level);
        // comparisonType 1 adds the name and ID number fields. 0 adds uuid and the reference image
        // bytes as a file part. Any other value sends only the five common fields.
        if (comparisonType == 1) {
            builder.addFormDataPart("idcard_name",idcardname);
            builder.addFormDataPart("idcard_number",idcardnumber);
        }else if(comparisonType == 0){
            builder.addFormDataPart("uuid",uuid);
            builder.addFormDataPart("image_ref1","image_ref1",RequestBody.create(null,image_ref1));
        }
        // The request id is empty here, so a wrapped failure from this call carries request_id "".
        HttpCallBackWrapper callBackWrapper = new HttpCallBackWrapper("", listener);
        sendMultipartRequest(context, url, builder.build(), new HashMap<String, String>(), callBackWrapper);


    }

    /**
     * 发送post请求
     *
     * @param context
     * @param url
     * @param multipartBody
     * @param headers
     * @param listener      回调
     */
    private void sendMultipartRequest(final Context context, final String url,
                                      final RequestBody multipartBody,
                                      final Map<String, String> headers,
                                      final HttpRequestCallBack listener) {


        // when runs the Callable as a background task. A value returned by sendRequest goes to the
        // done callback. Any thrown exception, including the RuntimeException for a bad status,
        // goes to the fail callback.
        new AndroidDeferredManager()
                .when(new Callable<String>() {

                    @Override
                    public String call() throws Exception {

                        return sendRequest(url,multipartBody);
                    }
                })
                .then(new DoneCallback<String>() {

                    @Override
                    public void onDone(final String result) {
                        // 请求成功
                        listener.onSuccess(result);
                    }
                })
                .fail(new FailCallback<Throwable>() {

                    @Override
                    public void onFail(final Throwable result) {
                        // 请求被取消或发生网络异常
                        listener.onFailure(-1, (result == null || result.getMessage() == null ? "" : result.getMessage()).getBytes());
                    }
                });

    }



    /**
     * Makes a blocking POST with a new OkHttpClient on every call. A non-2xx status throws with
     * the status message followed by the body text; "Bad Request" with body {"e":1} gives "Bad
     * Request{"e":1}". A 2xx reply with no body also throws.
     */
    private String sendRequest(String url, RequestBody multipartBody) throws IOException{


        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();
        Response response = okHttpClient.newCall(request).execute();
        if (!response.isSuccessful()){
            String error = response.message();
            if (response.body() != null) {
                error = error + response.body().string();
            }
            throw new RuntimeException(error);
        }
        if (response.body() != null){
            return response.body().string();
        }else {
            throw new RuntimeException("call api error,empty body");
        }

    }




    /**
     * 回调商户服务盒AI刷脸返回
     */
    public class HttpCallBackWrapper implements HttpRequestCallBack {
        /**
         * Copied into FaceError.request_id: the biz token for verify and "" for getBizToken.
         */
        private String requestId;
        private HttpRequestCallBack callBack;

        public HttpCallBackWrapper(String requestId, HttpRequestCallBack callBack) {
            this.requestId = requestId;
            this.callBack = callBack;
        }

        @Override
        public void onSuccess(String data) {
            callBack.onSuccess(data);

        }

        @Override
        public void onFailure(int code, byte[] errorResponse) {
            // Decodes the error bytes with the platform default charset before testing them.
            String error = new String(errorResponse);
            LOGGER.info(FACE,"request error " + error);

            // An empty or non-JSON error text becomes a serialized FaceError, and code is kept
            // unchanged. A JSON object text passes through as the original bytes.
            if ("".equals(error) || !JsonUtils.isJSONObject(error)) {
                //http请求失败，商户服务盒没有返回对应的对象
                FaceError faceError = new FaceError();
                faceError.setError(error);
                faceError.setRequest_id(requestId);
                callBack.onFailure(code, JSON.toJSONString(faceError).getBytes());
            } else {
                callBack.onFailure(code,errorResponse);
            }
        }
    }

    /**
     * Gives the JSON shape of a failure built on the client side; fastjson serializes it through
     * its getters.
     */
    public static class FaceError {

        private String request_id;
        private String error;

        public String getRequest_id() {
            return request_id;
        }

        public void setRequest_id(String request_id) {
            this.request_id = request_id;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }
    }
}
