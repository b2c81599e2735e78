// Stand-in for the Unity engine's callback, implemented by the engine's scripts.
package com.unity3d.player;

public interface IAssetPackManagerMobileDataConfirmationCallback {
    void onMobileDataConfirmationResult(boolean confirmed);
}
