/*
 * Wraps two HTTP stacks for JSON REST calls: a blocking path on one process-wide OkHttp client,
 * and a callback path on a per-instance Volley queue. Blocking callers go through getSync or
 * getResponseWithToken, which take the bearer token from CurrentUser at call time, and then
 * JsonUtils turns the text into objects. Callback callers go through get, post, put or delete,
 * which hand the instance's own token to a SerializeRequest and send the reply to a Callback
 * overload chosen by the reply's JSON shape. The OkHttp client is created lazily, and any instance
 * can reset it or change its timeout for everyone.
 */
package cn.com.garrolix.corelib.rest;

import android.content.Context;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class RestClient {

    /**
     * Static, so every RestClient shares one client; initClient replaces it, and setConnectTimeout
     * changes it for all instances.
     */
    private static OkHttpClient mHttpClient = null;
    private RequestQueue mQueue;
    /**
     * Content type for the OkHttp POST bodies built in getResponseWithToken; the Volley path does
     * not use it.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Used only by the Volley methods; the blocking methods read CurrentUser's token instead.
     */
    private String mToken;

    public RestClient(Context context) {
        // Each instance gets its own Volley queue, so cancleAllRequest affects only requests made
        // through this instance.
        mQueue = Volley.newRequestQueue(context);
    }

    public RestClient(Context context, String token) {
        this(context);
        this.mToken = token;
    }

    /**
     * Lazy creation without synchronization; concurrent first calls may each build a client, and
     * the last assignment wins.
     */
    private static OkHttpClient getClient() {
        if (mHttpClient == null) {
            initClient();
        }
        return mHttpClient;
    }

    public static void initClient() {
        // Replaces rather than reconfigures, so a timeout set earlier through setConnectTimeout
        // falls back to 30 seconds.
        mHttpClient = new OkHttpClient();
        mHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        mHttpClient.setRetryOnConnectionFailure(true);
    }

    public static void freshClient() {
        initClient();
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getSync(String url) throws IOException {
        return getSync(url, true);
    }

    /**
     * The token goes into the header only when includeToken is true and CurrentUser holds a
     * non-empty token; otherwise the request is sent without Authorization.
     */
    public String getSync(String url, boolean includeToken) throws IOException {
        Request.Builder builder = new Request.Builder().addHeader("Connection", "close").addHeader("Cache-Control", "no-cache").url(url).get();

        String token = CurrentUser.getInstance().getToken();
        if (!StringUtils.isNullOrEmpty(token) && includeToken) {
            builder.addHeader("Authorization", "Bearer " + token);
        }

        Request request = builder.build();

        Response response = getClient().newCall(request).execute();
        // The body is read before the status check so that error bodies can become exception
        // messages.
        String responseStr = response.body().string();

        if (response.isSuccessful()) {
            return responseStr;
        } else {
            // Falls back to the HTTP reason phrase when the error body is empty; prefixing with an
            // empty string turns a null message into the text "null".
            if (responseStr == null || "".equals(responseStr)) {
                responseStr = "" + response.message();
            }
            // 404 and 405 both become ApiNotFoundException, so callers can tell a missing endpoint
            // apart from other failures, which are plain RuntimeExceptions.
            if (response.code() == 404 || response.code() == 405) {
                throw new ApiNotFoundException(responseStr);
            }
            throw new RuntimeException(responseStr);
        }
    }

    public <Result> Result getObjectSync(String url, Class<Result> clazz) throws IOException {
        return getObjectSync(url, clazz, true);
    }

    public <Result> Result getObjectSync(String url, Class<Result> clazz, boolean includeToken) throws IOException {
        String str = getSync(url, includeToken);
        // An empty success body returns null instead of passing an empty string to the parser.
        if (StringUtils.isNullOrEmpty(str)) {
            return null;
        }
        Result result = null;
        try {
            result = JsonUtils.parseObject(str, clazz);
        } catch (Exception e) {
            // Wraps any parse failure and adds the raw text to the message to help diagnosis; the
            // original exception is not kept as the cause.
            throw new RuntimeException("json parse error: msg [" + e.getMessage() + "]" + "text:" + str);
        }

        return result;
    }

    public <Result> List<Result> getArraySync(String url, Class<Result> clazz) throws IOException {
        // Always sends the token, and parse errors from parseArray are not wrapped, unlike
        // getObjectSync.
        String str = getSync(url);
        if (StringUtils.isNullOrEmpty(str)) {
            return null;
        }
        return JsonUtils.parseArray(str, clazz);
    }

    public <Body> String postSync(String url, Body body) throws IOException {
        Response response = getResponse(url, body);
        String responseText = response.body().string();
        String errorDes = "";
        try {
            // Tries to pull error_description from a JSON body; a non-JSON body or a missing key
            // is caught and leaves errorDes empty.
            errorDes = JsonUtils.parseObject(responseText).get("error_description").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // The extracted description is used only when the call fails; a successful call returns
        // the raw text whatever it holds.
        if ("".equals(errorDes) || errorDes == null) {
            errorDes = response.message();
        }

        if (response.isSuccessful()) {
            return responseText;
        } else {
            throw new RuntimeException(errorDes);
        }
    }

    public <Body> Response getResponse(String url, Body body) throws IOException {
        return getResponseWithToken(url, body, true);
    }

    public <Body> Response getResponseWithToken(String url, Body body, boolean includeToken) throws IOException {
        String json;
        // A String body is sent verbatim as JSON text, so callers can pass a prepared JSON string
        // without it being quoted again; any other object is serialized.
        if (body instanceof String) {
            json = (String) body;
        } else {
            json = JsonUtils.toJSONString(body);
        }
        RequestBody requestBody = RequestBody.create(JSON, json);
        Request.Builder builder = new Request.Builder().addHeader("Connection", "close").addHeader("Cache-Control", "no-cache").url(url).post(requestBody);

        String token = CurrentUser.getInstance().getToken();
        if (!StringUtils.isNullOrEmpty(token) && includeToken) {
            builder.addHeader("Authorization", "Bearer " + token);
        }
        Request request = builder.build();
        // Returns the raw Response without checking its status, so the caller must inspect the
        // code and read the body.
        return getClient().newCall(request).execute();
    }


    /**
     * Static GET without any Authorization header, for endpoints that need no login.
     */
    public static Response getResponse(String url) throws IOException {
        Request.Builder builder = new Request.Builder().addHeader("Connection", "close").addHeader("Cache-Control", "no-cache").url(url).get();
        Request request = builder.build();
        return getClient().newCall(request).execute();
    }

    public <Body, Result> Result postSync(String url, Body body, Class<Result> clazz) throws IOException {
        String json = postSync(url, body);
        // No empty check here, unlike getObjectSync, so an empty success body goes straight to
        // parseObject.
        return JsonUtils.parseObject(json, clazz);
    }

    public void setConnectTimeout(int timeout) {
        // Milliseconds, unlike the 30 seconds in initClient: setConnectTimeout(5000) gives 5
        // seconds. It changes the shared client for every instance.
        getClient().setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Subclasses override only the overloads they expect; the rest are no-ops, so a reply in an
     * unexpected shape is dropped silently.
     */
    public abstract static class Callback<T> {
        /**
         * The class the Volley listeners pass to JsonUtils to parse a reply into a T or a List<T>.
         */
        public Class<T> type;

        public Callback(Class<T> type) {
            this.type = type;
        }

        public void onSuccess(T result) {
        }


        public void onSuccess(List<T> results) {
        }

        public void onError(String errorMsg) {
        }

        public void onSuccess(String result) {
        }
    }

    public <T> void get(String url, final Callback<T> callback) {
        SerializeRequest request = new SerializeRequest(mToken, com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A JSON object goes to onSuccess(T), a JSON array to onSuccess(List<T>), and
                // anything else, such as plain text, to onSuccess(String) unparsed.
                if (JsonUtils.isJSONObject(response)) {
                    T result = JsonUtils.parseObject(response, callback.type);
                    callback.onSuccess(result);
                } else if (JsonUtils.isJSONArray(response)) {
                    List<T> results = JsonUtils.parseArray(response, callback.type);
                    callback.onSuccess(results);
                } else {
                    callback.onSuccess(response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(handleError(error));
            }
        });
        mQueue.add(request);
    }

    public <T> void get(String url, final Callback<T> callback, final int timeOut) {
        SerializeRequest request = new SerializeRequest(mToken, com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (JsonUtils.isJSONObject(response)) {
                    T result = JsonUtils.parseObject(response, callback.type);
                    callback.onSuccess(result);
                } else if (JsonUtils.isJSONArray(response)) {
                    List<T> results = JsonUtils.parseArray(response, callback.type);
                    callback.onSuccess(results);
                } else {
                    callback.onSuccess(response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(handleError(error));
            }
        });
        // Above 10 the policy allows one retry, otherwise three, each starting at timeOut ms.
        // Volley adds timeout times the multiplier on each retry, so with 1.0 the timeout doubles:
        // 8000 ms becomes 16000 ms for the retry.
        if (timeOut > 10) {
            request.setRetryPolicy(new DefaultRetryPolicy(timeOut, 1, 1.0f));
        } else {
            request.setRetryPolicy(new DefaultRetryPolicy(timeOut, 3, 1.0f));
        }

        mQueue.add(request);
    }

    public <Body, T> void post(String url, Body body, final Callback<T> callback) {
        // Same flow as get, but the body is handed to SerializeRequest, and the queue's default
        // retry policy applies.
        SerializeRequest request = new SerializeRequest(mToken, com.android.volley.Request.Method.POST, url, body, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (JsonUtils.isJSONObject(response)) {
                    T result = JsonUtils.parseObject(response, callback.type);
                    callback.onSuccess(result);
                } else if (JsonUtils.isJSONArray(response)) {
                    List<T> results = JsonUtils.parseArray(response, callback.type);
                    callback.onSuccess(results);
                } else {
                    callback.onSuccess(response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(handleError(error));
            }
        });

        mQueue.add(request);
    }

    public <Body, T> void put(String url, Body body, final Callback<T> callback) {
        // Identical to post except for the PUT method.
        SerializeRequest request = new SerializeRequest(mToken, com.android.volley.Request.Method.PUT, url, body, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (JsonUtils.isJSONObject(response)) {
                    T result = JsonUtils.parseObject(response, callback.type);
                    callback.onSuccess(result);
                } else if (JsonUtils.isJSONArray(response)) {
                    List<T> results = JsonUtils.parseArray(response, callback.type);
                    callback.onSuccess(results);
                } else {
                    callback.onSuccess(response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(handleError(error));
            }
        });
        mQueue.add(request);
    }

    public <Body, T> void delete(String url, Body body, final Callback<T> callback) {
        // Identical to post except for the DELETE method; the body is still passed along.
        SerializeRequest request = new SerializeRequest(mToken, com.android.volley.Request.Method.DELETE, url, body, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (JsonUtils.isJSONObject(response)) {
                    T result = JsonUtils.parseObject(response, callback.type);
                    callback.onSuccess(result);
                } else if (JsonUtils.isJSONArray(response)) {
                    List<T> results = JsonUtils.parseArray(response, callback.type);
                    callback.onSuccess(results);
                } else {
                    callback.onSuccess(response);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(handleError(error));
            }
        });
        mQueue.add(request);
    }


    /**
     * Cancels every pending request; the queue keeps running for requests added afterwards.
     */
    public void cancleAllRequest() {
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(com.android.volley.Request<?> request) {
                // Accepts every request, so the whole queue is cancelled and not only requests
                // with a tag.
                return true;
            }
        });
    }

    /**
     * Priority, from lowest to highest: Volley's message, then a fixed timeout text for
     * TimeoutError, then the server's response body when one exists. A timeout that still carries
     * a response therefore reports the body.
     */
    private String handleError(VolleyError error) {
        String errorContent = error.getMessage();
        if (error instanceof TimeoutError) {
            errorContent = "网络访问超时,请稍后再试";
        }
        if (error.networkResponse != null) {
            // Decodes with the platform default charset, since no charset is given.
            errorContent = new String(error.networkResponse.data);
        }
        return errorContent;
    }
}
