package com.dorrinex.analysis.appusage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

// Reporter is instrumented so that its wall clock moves with the main looper's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dorrinex")
public class ReporterTest {
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    @Test
    public void sendsTheAliveEventNowAndEachHour() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        Reporter.init();
        assertEquals(1, sent());
        awaitStoredEvents(app, 1);

        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.MINUTES);
        assertEquals(1, sent());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
        assertEquals(2, sent());
        awaitStoredEvents(app, 2);

        Reporter.init();
        assertEquals(2, sent());
        assertTrue(logged("Initialized"));
        assertTrue(!logged("Send Event Error"));
    }

    @Test
    public void aReportIsDueAfterAnHourOrWhenTheKeptTimeLiesAhead() throws Exception {
        Method nextWaitTime = Reporter.class.getDeclaredMethod("getNextWaitTime", long.class, long.class);
        nextWaitTime.setAccessible(true);
        long now = 10 * HOUR;

        assertEquals(HOUR - 1000, nextWaitTime.invoke(null, now, now - 1000));
        assertEquals(-1L, nextWaitTime.invoke(null, now, now - HOUR));
        assertEquals(-1L, nextWaitTime.invoke(null, now, now + 1000));
    }

    private static int sent() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppUseInfoLog")) {
            if (item.msg.equals("Send Event -> universal_alive")) count++;
        }
        return count;
    }

    private static boolean logged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppUseInfoLog")) {
            if (item.msg.startsWith(prefix)) return true;
        }
        return false;
    }

    // Firebase writes on its own threads into its local store; wait for it, bounded in time.
    private static void awaitStoredEvents(Application app, int expected) throws InterruptedException {
        File db = app.getDatabasePath("google_app_measurement_local.db");
        int stored = 0;
        for (long end = System.currentTimeMillis() + 20000; stored < expected && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            stored = 0;
            if (!db.exists()) continue;
            try (SQLiteDatabase store = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor rows = store.rawQuery("select entry from messages", null)) {
                while (rows.moveToNext()) {
                    if (new String(rows.getBlob(0), StandardCharsets.ISO_8859_1).contains("universal_alive")) stored++;
                }
            } catch (SQLiteException notCreatedYet) {
            }
        }
        assertEquals(expected, stored);
    }
}
