/*
 * Sends HTTP requests with OkHttp: one posts an object serialized as JSON and parses the reply
 * body into a given class, the other posts a multipart form of text fields and files and returns
 * the reply text. Each call builds its own OkHttpClient and runs the request synchronously on the
 * calling thread.
 */
package cn.com.garrolix.corelib.http;

import cn.com.garrolix.corelib.utils.JsonUtils;

import com.alibaba.fastjson.JSONException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils {
    /**
     * The status code is copied without checking for success, so an error reply still goes through
     * the JSON parse into cls and the caller must inspect the code.
     */
    public static <T> HttpResponse<T> postForResponse(String url, Object o, Class<T> cls) throws IOException {
        String content = JsonUtils.toJSONString(o);

        MediaType jsonMediaType = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(jsonMediaType, content);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .build();

        OkHttpClient client = new OkHttpClient();
        // execute() blocks until the reply arrives, so this method must run on a thread that may
        // wait on the network.
        Response response = client.newCall(request).execute();
        ResponseBody body = response.body();
        try {
            HttpResponse<T> httpResponse = new HttpResponse<>();
            httpResponse.setCode(response.code());
            if (body != null) {
                T data = JsonUtils.parseObject(body.string(), cls);
                httpResponse.setData(data);
            }
            return httpResponse;
        } finally {
            body.close();
        }
    }

    /**
     * Every text field is sent as its toString() value and every file part is labelled image/jpeg
     * with the file's own name; a 2xx reply returns its text, any other status throws
     * RuntimeException (not caught below), and an IOException returns null.
     */
    public static String uploadFiles(String url, HashMap<String, Object> map, HashMap<String, File> fileMaps,
                                     HashMap<String, String> header) {
        OkHttpClient httpClient = new OkHttpClient();
        MultipartBuilder multipartBuilder = new MultipartBuilder()
                .type(MultipartBuilder.FORM);
        //input form data
        if (map != null && map.size() > 0) {
            for (Map.Entry<String, Object> stringObjectEntry : map.entrySet()) {
                multipartBuilder.addFormDataPart(stringObjectEntry.getKey().toString(),
                        stringObjectEntry.getValue().toString());
            }
        }
        if (fileMaps != null && fileMaps.size() > 0) {
            for (Map.Entry<String, File> stringFileEntry : fileMaps.entrySet()) {
                File file = stringFileEntry.getValue();
                RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), file);
                multipartBuilder.addFormDataPart(stringFileEntry.getKey().toString(), file.getName(),
                        body);
            }
        }
        RequestBody requestBody = multipartBuilder.build();
        // An empty Authorization header is set first; header() replaces values by name, so an
        // Authorization entry in the header map overrides it.
        Request.Builder topHeader = new Request.Builder().header("Authorization",
                "").url(url).post(requestBody);
        if (header != null && header != null) {
            for (Map.Entry<String, String> stringEntry : header.entrySet()) {
                topHeader.header(stringEntry.getKey().toString(), stringEntry.getValue().toString());
            }
        }

        Request request = topHeader.build();
        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                // The body of a failed reply is closed before throwing so its connection is
                // released.
                response.body().close();
                throw new RuntimeException("upload error code " + response);
            }
            return response.body().string();
        } catch (IOException | JSONException e) {

            return null;
        }
    }
}
