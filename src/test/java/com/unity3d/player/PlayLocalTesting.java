package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Does the installer's part of Play Core's local testing mode, which stands in for the Play Store:
 * the local_testing_dir meta-data and one master slice per pack, as bundletool's local testing sets up.
 */
public final class PlayLocalTesting {
    static final String DIR = "local_testing";

    private PlayLocalTesting() {
    }

    // Must run before the first AssetPackManagerWrapper.getInstance2.
    static void install(Context context) {
        ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("local_testing_dir", DIR);
    }

    // Writes <pack>-master.apk holding assets/<asset>; Play Core extracts only STORED entries.
    static File slice(Context context, String pack, String asset, String text) throws IOException {
        File dir = new File(context.getExternalFilesDir(null), DIR);
        dir.mkdirs();
        File apk = new File(dir, pack + "-master.apk");
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry entry = new ZipEntry("assets/" + asset);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
        return apk;
    }

    // Play Core and Firebase work on their own threads and post to the main looper: idle it until done,
    // bounded in time.
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
