package com.kakao.adfit.common.c.a;

import com.kakao.adfit.common.c.j;
import com.kakao.adfit.common.c.m;
import com.kakao.adfit.common.c.o;
import com.kakao.adfit.common.c.u;

import java.io.UnsupportedEncodingException;

/**
 * Request whose body is a string sent as UTF-8 JSON. Subclasses supply the response parsing; a
 * parsed result goes to the listener.
 */
public abstract class JsonRequest<T> extends m<T> {
    protected static final String a = "utf-8";
    private static final String b =
            String.format("application/json; charset=%s", a);
    private final o.b<T> c;
    private final String d;

    public JsonRequest(String url, String requestBody, o.b<T> listener,
            o.a errorListener) {
        this(-1, url, requestBody, listener,
                errorListener);
    }

    public JsonRequest(int method, String url, String requestBody, o.b<T> listener,
            o.a errorListener) {
        super(method, url, errorListener);
        this.c = listener;
        this.d = requestBody;
    }

    @Override
    protected abstract o<T> a(j response);

    @Override
    protected void a(T response) {
        c.a(response);
    }

    @Override
    public String s() {
        // s() and t() return the same values as b() and d().
        return b();
    }

    @Override
    public byte[] t() {
        return d();
    }

    @Override
    public String b() {
        return b;
    }

    @Override
    public byte[] d() {
        try {
            // A null body yields null rather than an empty array. An encoding failure is logged
            // and also yields null.
            return d == null ? null : d.getBytes(a);
        } catch (UnsupportedEncodingException uee) {
            u.d("Unsupported Encoding while trying to get the bytes of %s using %s",
                    d, a);
            return null;
        }
    }
}
