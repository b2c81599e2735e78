/*
 * Builds Android share intents for plain text, for one image and for several images, and starts
 * them from a Context that the caller supplies. File paths become content URIs through
 * FileProviderUtils.getUriForFile. GetUris splits a '|'-separated string and maps each piece
 * through GetUri, and shareImg_Mutil puts the resulting list into an ACTION_SEND_MULTIPLE intent.
 * Both image intents add read and write URI grant flags and open through a chooser, while the text
 * intent starts directly. getActivity reads the Unity player's currentActivity field by reflection
 * and caches the result in a static field.
 */
package com.dravevia.sharemodle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class Share {
    /**
     * Filled on the first successful lookup; while it stays null, every getActivity call tries the
     * reflection again.
     */
    private static Activity _unityActivity = null;

    private static Activity getActivity() {
        if (_unityActivity == null) {
            try {
                Class unityActivityClass = Class.forName("com.unity3d.player.UnityPlayer");
                // The class object passed to get is ignored for a static field; if any of the
                // three caught reflection errors is thrown, it is swallowed and getActivity
                // returns null.
                _unityActivity = (Activity) unityActivityClass.getDeclaredField("currentActivity").get(unityActivityClass);
            } catch (ClassNotFoundException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (NoSuchFieldException ignored) {
            }
        }

        return _unityActivity;
    }


    public void shareTxt(Context Mcontext, String msgText) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
        shareIntent.setType("text/plain");
        Mcontext.startActivity(shareIntent);
    }

    /**
     * The path's content URI of MyFileProvider, which the share's grant flags let other apps open.
     */
    public static Uri GetUri(Context context, String imgPath) {
        return FileProviderUtils.getUriForFile(context, new File(imgPath));

    }

    public void shareImg(Context Mcontext, String imgPath) {
        Uri imgUri;
        File file = new File(imgPath);

        Log.i("shareImg", "shareImg:File is null: " + (file == null));
        File file2 = new File(Environment.getExternalStorageDirectory() + File.separator + imgPath);
        Log.i("shareImg", "shareImg:File2 is null: " + (file2 == null) + "file2path:" + Environment.getExternalStorageDirectory() + File.separator + imgPath);


        // The URI comes from imgPath exactly as given, not from the external-storage path that is
        // logged above.
        imgUri = FileProviderUtils.getUriForFile(Mcontext, file);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
        shareIntent.setType("image/*");
        // The grant flags let the receiving app open the content URI that is carried in
        // EXTRA_STREAM.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Mcontext.startActivity(Intent.createChooser(shareIntent, "分享图片"));
    }

    /**
     * Example: "/sdcard/a.png|/sdcard/b.png|" gives two URIs, because split drops trailing empty pieces.
     */
    public static ArrayList<Uri> GetUris(Context context, String imgPaths) {
        // Paths are separated by '|'
        String[] imgPathArray = imgPaths.split("\\|");
        ArrayList<Uri> imgUris = new ArrayList<Uri>();
        for (int i = 0; i < imgPathArray.length; i++) {
            // A leading '|' produces an empty first piece, and that empty piece still goes to
            // GetUri as a path.
            imgUris.add(GetUri(context, imgPathArray[i]));
        }
        return imgUris;
    }

    /// <summary>
    /// 分享多图
    /// </summary>
    public static void shareImg_Mutil(Context m_context, String imgs) {
        ArrayList<Uri> imgUris = GetUris(m_context, imgs);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imgUris);
        // Every URI in the list is declared as image/jpeg, whatever the actual file type.
        intent.setType("image/jpeg");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        m_context.startActivity(Intent.createChooser(intent, "多图文件分享"));
    }

    /// <summary>
    /// 将目录更改为SD卡
    /// </summary>
    public static String ChangeToSDCard(String imgPath) {
        // Example: "/storage/emulated/0/Pictures/a.png" splits into "", "storage", "emulated",
        // "0", "Pictures", "a.png"; pieces from index 4 on give "/sdcard/Pictures/a.png".
        String[] temp = imgPath.split("/");
        String sdcard = "/sdcard";
        // The first four pieces are dropped, so a path with five or fewer pieces returns just
        // "/sdcard".
        for (int i = 4; i < temp.length; i++) {
            sdcard += "/" + temp[i];
        }
        return sdcard;
    }
}
