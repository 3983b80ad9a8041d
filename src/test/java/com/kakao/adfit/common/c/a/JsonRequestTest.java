package com.kakao.adfit.common.c.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kakao.adfit.common.c.j;
import com.kakao.adfit.common.c.o;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class JsonRequestTest {
    private static class Request extends JsonRequest<String> {
        Request(String body, o.b<String> listener) {
            super("http://localhost/ad", body, listener, null);
        }

        @Override
        protected o<String> a(j response) {
            return new o<>();
        }
    }

    @Test
    public void bodyIsUtf8JsonAndResponsesReachTheListener() {
        List<String> delivered = new ArrayList<>();
        Request request = new Request("{\"name\":\"café\"}", delivered::add);
        byte[] utf8 = "{\"name\":\"café\"}".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(utf8, request.d());
        assertArrayEquals(utf8, request.t());
        assertEquals("application/json; charset=utf-8", request.b());
        assertEquals("application/json; charset=utf-8", request.s());
        assertNull(new Request(null, delivered::add).d());

        request.a("ok");
        assertEquals(List.of("ok"), delivered);
    }
}
