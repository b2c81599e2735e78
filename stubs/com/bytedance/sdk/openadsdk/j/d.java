// Stand-in for the ad SDK's hidden-string decoder: it hands its argument back and decodes nothing.
package com.bytedance.sdk.openadsdk.j;

public class d {
    public static String d1639041684613dc(String value) {
        return value;
    }
}
