// Stand-in for the ad SDK's parsed response, which no registry serves, with its two listener types.
package com.kakao.adfit.common.c;

public class o<T> {
    public interface a {
    }

    public interface b<T> {
        void a(T response);
    }
}
