// Stand-in for the Unity engine's callback, implemented by the engine's scripts.
package com.unity3d.player;

public interface IAssetPackManagerDownloadStatusCallback {
    void onStatusUpdate(String packName, int status, long totalBytes, long downloadedBytes, int progress, int errorCode);
}
