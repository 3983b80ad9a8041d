/*
 * Base Volley request that sends an optional string body as UTF-8 JSON and hands the parsed result
 * to a listener. Subclasses supply parseNetworkResponse, which turns the raw network response into
 * a Response<T>. Volley then calls deliverResponse, which forwards the result to the listener
 * given at construction. The body and its content type are served through both the current and the
 * legacy post accessors.
 */
package com.kakao.adfit.common.c.a;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

public abstract class JsonRequest<T> extends Request<T> {
    protected static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    private final Response.Listener<T> listener;
    private final String requestBody;

    public JsonRequest(String url, String requestBody, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        // Uses Volley's legacy method, which picks GET or POST from whether getPostBody returns
        // null, so a null body gives a GET.
        this(Method.DEPRECATED_GET_OR_POST, url, requestBody, listener,
                errorListener);
    }

    public JsonRequest(int method, String url, String requestBody, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = requestBody;
    }

    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public String getPostBodyContentType() {
        // getPostBodyContentType() and getPostBody() return the same values as
        // getBodyContentType() and getBody().
        return getBodyContentType();
    }

    @Override
    public byte[] getPostBody() {
        return getBody();
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body yields null, so no body is written. Otherwise the string is encoded with
            // the same charset that the content type names.
            return requestBody == null ? null : requestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.d("Unsupported Encoding while trying to get the bytes of %s using %s",
                    requestBody, PROTOCOL_CHARSET);
            return null;
        }
    }
}
