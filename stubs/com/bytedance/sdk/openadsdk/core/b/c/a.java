// Stand-in for the ad SDK's touch pointer: one pointer with the fields that core.f.e reads.
package com.bytedance.sdk.openadsdk.core.b.c;

public class a {
    public final float a;
    public final float b;
    public final float c;
    public final long d;

    public a(float a, float b, float c, long d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
