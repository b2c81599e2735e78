/*
 * Runs each plug-in once under Robolectric and prints what it did, instead of asserting anything.
 * It shares text, one image and the same image twice, then rewrites a path. It then initializes
 * the reporter and prints its log, and builds a one-pointer touch record and prints it as JSON.
 * Last, it downloads a local testing asset pack and prints each status update and the pack's path.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.bytedance.sdk.openadsdk.core.f.e;
import com.dorrinex.analysis.appusage.Reporter;
import com.dravevia.sharemodle.Share;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Does the Unity engine's part under Robolectric: it sets UnityPlayer.currentActivity and calls each
 * plug-in as the engine's scripts would, printing what each returned or started. Not a test; start it
 * with: mvn -q test -Dtest=UnityEngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityEngineExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in call, since the reporter reads it during init.
        UnityPlayer.currentActivity = activity;

        new Share().shareTxt(activity, "hello");
        print("shareTxt", shadowOf(activity).getNextStartedActivity());
        File image = new File(activity.getExternalFilesDir(null), "shot.png");
        new FileOutputStream(image).close();
        new Share().shareImg(activity, image.getPath());
        print("shareImg", shadowOf(activity).getNextStartedActivity());
        // The same path appears twice, so the multiple image share gets two uris for one file.
        Share.shareImg_Mutil(activity, image.getPath() + "|" + image.getPath() + "|");
        print("shareImg_Mutil", shadowOf(activity).getNextStartedActivity());
        System.out.println("ChangeToSDCard -> " + Share.ChangeToSDCard("/storage/emulated/0/Android/data/x/files/p.png"));

        // The installer grants the manifest's permissions; Robolectric grants none by itself.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Whatever the reporter logged under its tag during init is printed below.
        Reporter.init();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppUseInfoLog")) {
            System.out.println("Reporter: " + item.msg);
        }

        SparseArray<com.bytedance.sdk.openadsdk.core.b.c.a> pointers = new SparseArray<>();
        pointers.put(0, new com.bytedance.sdk.openadsdk.core.b.c.a(120f, 340f, 0.5f, 1000L));
        // Only pointer 0 is set; the record is built and then turned into JSON, which is printed.
        System.out.println("touch record -> " + new e.a().a(new int[] {120, 340}).a(pointers).a(1).a("click").a().a());

        // Install must come before getInstance2 so Play Core finds the local testing folder.
        PlayLocalTesting.install(activity);
        PlayLocalTesting.slice(activity, "levels", "level1.txt", "level one");
        d assetPacks = AssetPackManagerWrapper.getInstance2(activity);
        // A one-element array lets the lambda set a flag, since a captured local must be
        // effectively final.
        boolean[] done = new boolean[1];
        assetPacks.a(new String[] {"levels"}, (name, status, total, downloaded, progress, error) -> {
            System.out.println("asset pack " + name + ": status " + status + ", " + downloaded + "/" + total + " bytes, error " + error);
            // Or-ing keeps the flag true once status 4 has been seen, even if later updates
            // follow.
            done[0] |= status == 4;
        });
        // The wait's result is ignored, so if the download has not finished within 20 seconds, the
        // path printed next may be empty.
        PlayLocalTesting.await(() -> done[0]);
        System.out.println("asset pack levels path -> " + assetPacks.a("levels"));
    }

    private static void print(String call, Intent started) {
        // When the started intent is a chooser, the intent it wraps is printed too, along with
        // that intent's extras; otherwise the started intent's own extras are printed.
        Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println(call + " started " + started + (shared == null ? "" : " around " + shared)
                + " extras " + (shared == null ? started : shared).getExtras());
    }
}
