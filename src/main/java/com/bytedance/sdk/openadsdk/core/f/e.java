/*
 * Builds a JSON object from a fixed set of captured values: four optional two-element int arrays,
 * four floats sent as strings, two longs, several ints and floats, a string, and a list of point
 * entries taken from a SparseArray. Callers fill the nested builder a through its chained setters,
 * call its a() to get an immutable e, then call e.a() to produce the JSON. The builder's setter
 * names do not line up with the field names of e, so the constructor's mapping decides which
 * setter feeds which JSON key.
 */
package com.bytedance.sdk.openadsdk.core.f;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

public class e {

    /**
     * These four coordinate arrays are only serialized when non-null and exactly two elements
     * long.
     */
    private final int[] a;
    private final int[] b;
    private final int[] d;
    private final int[] c;
    private final float e;
    private final float f;
    private final float g;
    private final float h;
    private final long i;
    private final long j;
    private final int k;
    private final int l;
    private final int m;
    private final int n;
    /**
     * Not final, unlike the other fields, but only assigned in the constructor.
     */
    private SparseArray<com.bytedance.sdk.openadsdk.core.b.c.a> o;
    private final String s;
    private final float p;
    private final int q;
    private final float r;

    /**
     * Copies builder fields under different names: b(int[]) feeds a, c(int[]) feeds b, a(int[])
     * feeds c, d(int[]) feeds d, f/e/d/c(float) feed e/f/g/h, b(long) feeds i, a(long) feeds j,
     * c/d/e(int) feed k/l/m, and a(int) feeds n. Arrays and the SparseArray are stored by
     * reference.
     */
    private e(a builder) {
        this.a = builder.k;
        this.b = builder.l;
        this.d = builder.m;
        this.c = builder.j;
        this.e = builder.i;
        this.f = builder.h;
        this.g = builder.g;
        this.h = builder.f;
        this.i = builder.e;
        this.j = builder.d;
        this.k = builder.n;
        this.l = builder.o;
        this.m = builder.p;
        this.n = builder.r;
        this.o = builder.q;
        this.s = builder.s;
        this.p = builder.a;
        this.q = builder.b;
        this.r = builder.c;
    }

    // Serializes the collected values; on error returns whatever was added so far.
    public JSONObject a() {
        JSONObject jsonObject = new JSONObject();
        try {

            // Each array writes two keys, one per element; for example {120, 340} writes 120 and
            // 340, while {120} or null writes neither key.
            if (a != null && a.length == 2) {
                jsonObject.putOpt(com.bytedance.sdk.component.e.c.d.d1639041684567dc(""), a[0]);
                jsonObject.putOpt(com.bytedance.sdk.component.e.c.d.d1639041684567dc(""), a[1]);
            }
            if (b != null && b.length == 2) {
                jsonObject.putOpt(com.bytedance.sdk.component.e.c.d.d1639041684567dc(""), b[0]);
                jsonObject.putOpt(com.bytedance.sdk.component.e.c.d.d1639041684567dc(""), b[1]);
            }
            if (c != null && c.length == 2) {
                jsonObject.putOpt(com.bytedance.sdk.component.e.c.d.d1639041684567dc(""), c[0]);
                jsonObject.putOpt(com.bytedance.sdk.component.e.c.d.d1639041684567dc(""), c[1]);
            }
            if (d != null && d.length == 2) {
                jsonObject.putOpt(com.bytedance.sdk.component.e.c.d.d1639041684567dc(""), d[0]);
                jsonObject.putOpt(com.bytedance.sdk.component.e.c.d.d1639041684567dc(""), d[1]);
            }

            JSONObject slideInfo = new JSONObject();
            JSONArray pointsArray = new JSONArray();
            // SparseArray keeps its keys sorted, so the points are emitted in ascending key order;
            // null values are skipped rather than written as empty objects.
            if (o != null) {
                for (int index = 0; index < o.size(); index++) {
                    final com.bytedance.sdk.openadsdk.core.b.c.a pointer = o.valueAt(index);
                    if (pointer == null) {
                        continue;
                    }
                    JSONObject point = new JSONObject();
                    point.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), pointer.c);
                    point.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), pointer.b);
                    point.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), pointer.a);
                    point.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), pointer.d);
                    pointsArray.put(point);
                }
            }
            // The slide object is always written, with an empty points array when o is null or
            // holds no non-null entries.
            slideInfo.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), n);
            slideInfo.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), pointsArray);

            // These four floats are stored as decimal strings (0.5f becomes "0.5"), unlike p and
            // r, which are put as JSON numbers.
            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), Float.toString(e));
            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), Float.toString(f));
            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), Float.toString(g));
            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), Float.toString(h));

            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), this.i);
            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), j);

            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), k);
            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), l);
            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), m);
            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), slideInfo);

            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), p);
            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), q);

            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), r);
            // putOpt ignores a null value, so an unset s leaves its key out of the output.
            jsonObject.putOpt(com.bytedance.sdk.openadsdk.j.d.d1639041684613dc(""), s);

        } catch (Exception ignored) {
        }
        return jsonObject;
    }

    /**
     * Fluent builder where each setter returns this; any value not set keeps its Java default (0,
     * 0f, 0L or null), and a null or wrong-length array simply drops its keys from the JSON.
     */
    public static class a {

        float a;
        int b;
        float c;
        private long d;
        private long e;
        private float f;
        private float g;
        private float h;
        private float i;
        private int[] j;
        private int[] k;
        private int[] l;
        private int[] m;
        private int n;
        private int o;
        private int p;
        private SparseArray<com.bytedance.sdk.openadsdk.core.b.c.a> q;
        private int r;
        private String s;

        public a() {
        }

        public a a(float value) {
            this.a = value;
            return this;
        }

        public a a(int value) {
            this.r = value;
            return this;
        }

        public a a(long value) {
            this.d = value;
            return this;
        }

        public a a(SparseArray<com.bytedance.sdk.openadsdk.core.b.c.a> pointers) {
            this.q = pointers;
            return this;
        }

        public a a(String value) {
            this.s = value;
            return this;
        }

        public a a(int[] coords) {
            this.j = coords;
            return this;
        }

        /**
         * Each call creates a new e that references the builder's current arrays and SparseArray,
         * so later changes to those objects show through in instances already built.
         */
        public e a() {
            return new e(this);
        }

        public a b(float value) {
            this.c = value;
            return this;
        }

        public a b(int value) {
            this.b = value;
            return this;
        }

        public a b(long value) {
            this.e = value;
            return this;
        }

        public a b(int[] coords) {
            this.k = coords;
            return this;
        }

        public a c(float value) {
            this.f = value;
            return this;
        }

        public a c(int value) {
            this.n = value;
            return this;
        }

        public a c(int[] coords) {
            this.l = coords;
            return this;
        }

        public a d(float value) {
            this.g = value;
            return this;
        }

        public a d(int value) {
            this.o = value;
            return this;
        }

        public a d(int[] coords) {
            this.m = coords;
            return this;
        }

        public a e(float value) {
            this.h = value;
            return this;
        }

        public a e(int value) {
            this.p = value;
            return this;
        }

        public a f(float value) {
            this.i = value;
            return this;
        }
    }

}
