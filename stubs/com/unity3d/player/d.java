// Stand-in for the Unity engine's asset pack interface, which AssetPackManagerWrapper implements.
package com.unity3d.player;

import android.app.Activity;

public interface d {
    Object a(IAssetPackManagerDownloadStatusCallback callback);

    String a(String name);

    void a(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback);

    void a(Object listener);

    void a(String[] packs);

    void a(String[] packs, IAssetPackManagerDownloadStatusCallback callback);

    void a(String[] packs, IAssetPackManagerStatusQueryCallback callback);

    void b(String name);
}
