/*
 * Sends a Firebase Analytics event at most about once per hour while the app runs, storing the
 * time of the last send in SharedPreferences so the interval holds across restarts. init() sets up
 * a main-thread Handler and a receiver for system clock changes, then starts the cycle. Each check
 * either sends now and reschedules, or posts a delayed message that triggers the next check.
 */
package com.dorrinex.analysis.appusage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

public class Reporter {

    private static final String TAG = "AppUseInfoLog";
    private static final long ONE_HOUR_TIME = TimeUnit.HOURS.toMillis(1);
    private static final String DB_NAME = "db_app_usage_config";
    private static final String LAST_SEND_ALIVE_REPORT_TIME = "last_send_active_time";
    private static final String SELF_ALIVE_REPORT = "universal_alive";
    private static final int MSG_UPDATE_ALIVE_EVENT = 0x3E9;

    private static SharedPreferences sSharedPreferences;
    private static Handler sHandle;
    private static Context sApplicationContext;

    /**
     * Set before the context check, so init() runs its setup at most once per process.
     */
    private static boolean mInitialized = false;

    public static void init() {
        if (mInitialized) {
            Log.d(TAG, "Initialized");
            return;
        }
        mInitialized = true;
        Log.d(TAG, "Init");

        sApplicationContext = UnityPlayer.currentActivity.getApplicationContext();
        if (sApplicationContext == null) {
            Log.e(TAG, "ApplicationContext is null");
            return;
        }
        sSharedPreferences = sApplicationContext.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);

        Log.d(TAG, "Create Handler");
        // The Handler runs on the main looper, so scheduled checks arrive on the UI thread
        // whatever thread called init().
        sHandle = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MSG_UPDATE_ALIVE_EVENT) {
                    Log.d(TAG, String.format("handleMessage -> MSG_UPDATE_ALIVE_EVENT = %d", msg.what));
                    startSendNewAliveEvent();
                }
            }
        };

        Log.d(TAG, "Create BroadcastReceiver");
        // A manual clock change can make the stored time lie in the future or over an hour ago, so
        // the schedule is recomputed at once.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startSendNewAliveEvent();
            }
        };

        Log.d(TAG, "Register BroadcastReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        sApplicationContext.registerReceiver(broadcastReceiver, filter);

        startSendNewAliveEvent();
    }

    /**
     * Synchronized because the Handler, the broadcast receiver and init() can all enter it.
     */
    private static synchronized void startSendNewAliveEvent() {
        if (!mInitialized) {
            Log.e(TAG, "Not Init");
            return;
        }
        Log.d(TAG, "Start Send New Alive Event");
        long currentTime = System.currentTimeMillis();
        // The default of 1 ms after the epoch is more than an hour before any current time, so the
        // first run on a device sends at once.
        long lastSendUploadTime = sSharedPreferences.getLong(LAST_SEND_ALIVE_REPORT_TIME, 1L);
        long nextWaitTime = getNextWaitTime(currentTime, lastSendUploadTime);
        Log.d(TAG, String.format("Wait Time -> %d", nextWaitTime));
        if (nextWaitTime < 0) {
            // The timestamp is saved before the event is sent, so a failed send is not retried
            // until the next hour; commit() writes synchronously, so the recursive call below
            // reads the new value.
            sSharedPreferences.edit().putLong(LAST_SEND_ALIVE_REPORT_TIME, currentTime).commit();
            try {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(sApplicationContext);
                mFirebaseAnalytics.logEvent(SELF_ALIVE_REPORT, new Bundle());
                Log.d(TAG, String.format("Send Event -> %s", SELF_ALIVE_REPORT));
            } catch (Exception e) {
                Log.e(TAG, String.format("Send Event Error -> %s %s", SELF_ALIVE_REPORT, e));
            }
            // Re-entering with the just-saved time yields a wait of about one hour, so this
            // recursion only goes one level before scheduling.
            startSendNewAliveEvent();
        } else {
            // Only one pending check is kept, so repeated time-change broadcasts do not stack
            // messages.
            sHandle.removeMessages(MSG_UPDATE_ALIVE_EVENT);
            // The extra 50 ms makes sure the full hour has passed when the message fires, so the
            // check returns -1 rather than a tiny wait.
            sHandle.sendEmptyMessageDelayed(MSG_UPDATE_ALIVE_EVENT, nextWaitTime + 50);
        }
    }

    // Milliseconds until the next report is due, or -1 if one is due now.
    private static long getNextWaitTime(long currentTime, long lastSendUploadTime) {
        // For example, last = 1,000 and now = 1,000 + 1,800,000 gives a wait of 1,800,000 ms; a
        // last time in the future, or one hour or more old, gives -1.
        if (lastSendUploadTime <= currentTime && currentTime - lastSendUploadTime < ONE_HOUR_TIME) {
            return lastSendUploadTime + ONE_HOUR_TIME - currentTime;
        }
        return -1;
    }
}
