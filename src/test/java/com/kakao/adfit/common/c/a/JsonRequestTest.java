/*
 * Checks that a minimal JsonRequest subclass encodes its body as UTF-8 JSON, reports the JSON
 * content type through both the body and post-body accessors, returns null for a null body, and
 * passes delivered responses straight to its listener, which here collects them in a list.
 */
package com.kakao.adfit.common.c.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonRequestTest {
    private static class Request extends JsonRequest<String> {
        Request(String body, Response.Listener<String> listener) {
            // The null error listener and fixed URL suffice because the request is never sent over
            // the network.
            super("http://localhost/ad", body, listener, null);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            return null;
        }
    }

    @Test
    public void bodyIsUtf8JsonAndResponsesReachTheListener() {
        List<String> delivered = new ArrayList<>();
        Request request = new Request("{\"name\":\"café\"}", delivered::add);
        // The accented character encodes to two bytes in UTF-8, so a single-byte encoding would
        // fail this comparison.
        byte[] utf8 = "{\"name\":\"café\"}".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(utf8, request.getBody());
        assertArrayEquals(utf8, request.getPostBody());
        assertEquals("application/json; charset=utf-8", request.getBodyContentType());
        assertEquals("application/json; charset=utf-8", request.getPostBodyContentType());
        assertNull(new Request(null, delivered::add).getBody());

        request.deliverResponse("ok");
        assertEquals(List.of("ok"), delivered);
    }
}
