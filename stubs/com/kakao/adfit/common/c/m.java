// Stand-in for the ad SDK's request base class, which no registry serves: only the members that
// com.kakao.adfit.common.c.a.JsonRequest calls or overrides.
package com.kakao.adfit.common.c;

public abstract class m<T> {
    public m(int method, String url, o.a errorListener) {
    }

    protected abstract o<T> a(j response);

    protected abstract void a(T response);

    public abstract String s();

    public abstract byte[] t();

    public abstract String b();

    public abstract byte[] d();
}
