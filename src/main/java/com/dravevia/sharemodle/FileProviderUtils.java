package com.dravevia.sharemodle;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProviderUtils {

    // The authority that the manifest gives MyFileProvider.
    public static Uri getUriForFile(Context context, File file) {
        return MyFileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
