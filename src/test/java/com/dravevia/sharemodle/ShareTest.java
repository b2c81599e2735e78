/*
 * Drives the share plug-in's text, single image and multiple image calls on a set-up activity,
 * reading the intents it started from Robolectric's shadow. Image shares go through FileProvider,
 * and its static folder cache is cleared before each test so that each test's new folders are read
 * again. The last test checks the path rewrite on its own.
 */
package com.dravevia.sharemodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // FileProvider keeps the folders that it read first, and each Robolectric test has new ones.
    @Before
    public void forgetTheFileProvidersFolders() throws Exception {
        // sCache is a private static field, read through reflection with a null target.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    @Test
    public void sharesText() {
        // Text is sent directly, not wrapped in a chooser.
        new Share().shareTxt(activity, "hello");

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesOneImageThroughTheFileProvider() throws Exception {
        File image = new File(activity.getExternalFilesDir(null), "shot.png");
        new FileOutputStream(image).close();

        new Share().shareImg(activity, image.getPath());

        // The image share is wrapped in a chooser, and the send intent it carries is in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The authority is the test app's package name followed by ".fileprovider".
        assertEquals("relax.jigsaw.puzzle.brain.calm.free.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/shot.png"));
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Masking with both flags checks that each one is set and ignores any other flags.
        assertEquals(grants, sent.getFlags() & grants);
    }

    @Test
    public void sharesSeveralImagesThroughTheFileProvider() {
        File dir = activity.getExternalFilesDir(null);
        // Paths are joined by "|" with a trailing one; two uris come back, so the empty piece
        // after the last bar yields none.
        Share.shareImg_Mutil(activity, new File(dir, "a.png").getPath() + "|" + new File(dir, "b.png").getPath() + "|");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The external files folder appears as "external_files" in the uri, and the second uri is
        // b.png, so the order of the paths is kept.
        assertEquals("content://relax.jigsaw.puzzle.brain.calm.free.fileprovider/external_files/b.png", uris.get(1).toString());
    }

    @Test
    public void movesAPathToTheSdCard() {
        // Only the "/storage/emulated/0" prefix is swapped for "/sdcard", and the rest of the path
        // is kept.
        assertEquals("/sdcard/Android/data/x/files/p.png",
                Share.ChangeToSDCard("/storage/emulated/0/Android/data/x/files/p.png"));
    }
}
