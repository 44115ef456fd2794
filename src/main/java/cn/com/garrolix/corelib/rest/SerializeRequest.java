/*
 * Volley string request for REST calls that adds a bearer token, sends an optional JSON body and
 * decodes replies with UTF-8 as the fallback charset. The body is turned into text once in the
 * constructor and re-encoded to bytes whenever Volley asks for it.
 */
package cn.com.garrolix.corelib.rest;

import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * RestClient 的 Volley 请求：带 Bearer token，请求体为 JSON，响应按 UTF-8 解码。
 */
public class SerializeRequest extends StringRequest {
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";
    private final String mToken;
    private final String mBody;

    public SerializeRequest(String token, int method, String url, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        this(token, method, url, null, listener, errorListener);
    }

    public SerializeRequest(String token, int method, String url, Object body, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mToken = token;
        if (body == null) {
            mBody = null;
        } else if (body instanceof String) {
            mBody = (String) body;
        } else {
            mBody = JsonUtils.toJSONString(body);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied into a new HashMap so the header can be added even when the base map cannot be
        // modified.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        // Without a token the request goes out with no Authorization header.
        if (!StringUtils.isNullOrEmpty(mToken)) {
            headers.put("Authorization", "Bearer " + mToken);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body means Volley sends no request body.
        return mBody == null ? null : mBody.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The charset comes from the Content-Type header; without one the text is read as UTF-8.
        String text = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
        // Cache headers are parsed so Volley's cache can store and reuse the reply.
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }
}
