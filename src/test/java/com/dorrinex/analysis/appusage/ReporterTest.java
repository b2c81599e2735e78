/*
 * Checks the app usage reporter's hourly alive event against Robolectric's clock, main looper, log
 * and Firebase's local store. The test makes a single `Reporter.init` call, then idles the main
 * looper past the hour, then sends a time change broadcast, then calls init again. After each step
 * it counts the "Send Event -> universal_alive" log lines and reads the saved send time. It also
 * counts the stored rows that name the event. The counts add up over the whole test, so each
 * assertion expects the running total.
 */
package com.dorrinex.analysis.appusage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.PlayLocalTesting;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

// Reporter is instrumented so that its wall clock is Robolectric's, which moves with the main looper.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dorrinex")
public class ReporterTest {

    @Test
    public void sendsTheAliveEventNowAndEachHour() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Init reads the current activity from this field, as it would be set by the engine.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        long start = System.currentTimeMillis();
        // Pins the clock at start, so the time that init saves is exactly start and the next send
        // falls due at start plus one hour.
        SystemClock.setCurrentTimeMillis(start);

        Reporter.init();
        assertEquals(1, logged("Send Event -> universal_alive"));
        SharedPreferences kept = app.getSharedPreferences("db_app_usage_config", Context.MODE_PRIVATE);
        assertEquals(start, kept.getLong("last_send_active_time", 0));
        awaitStoredEvents(app, 1);

        // Not due within the hour, due after it.
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.MINUTES);
        assertEquals(1, logged("Send Event -> universal_alive"));
        // 59 plus 2 is 61 minutes past start, which is just past the hour, so the second send goes
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
        assertEquals(2, logged("Send Event -> universal_alive"));
        awaitStoredEvents(app, 2);

        // As after the clock is set back a day, the kept time lies ahead: TIME_CHANGED sends at once.
        kept.edit().putLong("last_send_active_time", start + TimeUnit.DAYS.toMillis(1)).commit();
        // The clock now reads start plus 61 minutes, which is a day behind the kept time; idle
        // then runs the receiver on the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, logged("Send Event -> universal_alive"));

        // A second init sends nothing and does not log "Initialized" again, and no send error was
        // logged at any point in the run.
        Reporter.init();
        assertEquals(3, logged("Send Event -> universal_alive"));
        assertEquals(1, logged("Initialized"));
        assertEquals(0, logged("Send Event Error"));
    }

    /**
     * Counts the messages under the reporter's tag that begin with the prefix, over every item
     * logged so far in the test.
     */
    private static int logged(String prefix) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppUseInfoLog")) {
            if (item.msg.startsWith(prefix)) count++;
        }
        return count;
    }

    // Firebase writes on its own threads into its local store; wait for it.
    private static void awaitStoredEvents(Application app, int expected) throws InterruptedException {
        // The wait gives up after 20 seconds without failing, so the exact count that follows
        // catches both a timeout and a surplus row.
        PlayLocalTesting.await(() -> storedEvents(app) >= expected);
        assertEquals(expected, storedEvents(app));
    }

    private static int storedEvents(Application app) {
        File db = app.getDatabasePath("google_app_measurement_local.db");
        int stored = 0;
        // Before Firebase creates its database the count is zero; the catch below covers the table
        // not existing yet.
        if (!db.exists()) return stored;
        try (SQLiteDatabase store = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = store.rawQuery("select entry from messages", null)) {
            while (rows.moveToNext()) {
                // Entries are binary blobs; ISO-8859-1 maps each byte to one char, so the event
                // name's ASCII bytes can be found with contains.
                if (new String(rows.getBlob(0), StandardCharsets.ISO_8859_1).contains("universal_alive")) stored++;
            }
        } catch (SQLiteException notCreatedYet) {
        }
        return stored;
    }
}
