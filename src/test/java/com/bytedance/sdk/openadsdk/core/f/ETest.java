package com.bytedance.sdk.openadsdk.core.f;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import com.bytedance.sdk.openadsdk.core.b.c.a;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The decoder stand-ins hand back the hidden keys as given (""), so each put replaces the last.
@RunWith(RobolectricTestRunner.class)
public class ETest {
    private e.a touch() {
        SparseArray<a> pointers = new SparseArray<>();
        pointers.put(0, new a(1f, 2f, 0.5f, 100L));
        pointers.put(1, null);
        pointers.put(2, new a(3f, 4f, 0.7f, 200L));
        return new e.a().a(new int[] {1, 2}).b(new int[] {3, 4}).a(pointers).a(7)
                .a(10L).b(20L).c(1.5f).b(3).a("click");
    }

    @Test
    public void recordHoldsTheLastValuePut() throws Exception {
        JSONObject record = touch().a(0.25f).a().a();

        assertEquals(1, record.length());
        assertEquals("click", record.get(""));
    }

    @Test
    public void anInvalidNumberStopsTheRecordAtTheSlideInfo() throws Exception {
        JSONObject record = touch().a(Float.NaN).a().a();

        // NaN cannot be put, so the record ends with the slide info: its points, null ones left out.
        JSONArray points = record.getJSONObject("").getJSONArray("");
        assertEquals(2, points.length());
        assertEquals(200L, points.getJSONObject(1).get(""));
    }
}
