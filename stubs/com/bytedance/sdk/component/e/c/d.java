// Stand-in for the ad SDK's hidden-string decoder: it hands its argument back and decodes nothing.
package com.bytedance.sdk.component.e.c;

public class d {
    public static String d1639041684567dc(String value) {
        return value;
    }
}
