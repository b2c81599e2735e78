/*
 * Wraps Play Core's AssetPackManager as a lazily created singleton behind the d interface,
 * forwarding location, cancel, remove and cellular-data confirmation requests and turning Play
 * Core task results into callbacks. Each result is posted through a Handler to the Looper of the
 * thread that made the request, so the callback runs on that thread. A download request first
 * queries each pack's state: packs that are finished, failed, unknown or errored are reported at
 * once, and the rest go to fetchPack. fetchPack shares one registered StateUpdateListener across
 * fetches and records pack names in pendingPacks until each reaches a terminal status. Access to
 * stateListener and pendingPacks is guarded by locking the singleton.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class AssetPackManagerWrapper implements d
{
  // Holds the instance of this singleton class
  private static AssetPackManagerWrapper instance;
  private AssetPackManager assetPackManager;
  /**
   * Typed as Object; holds the shared StateUpdateListener that fetchPack registered, and is reset
   * to null once pendingPacks empties, so the next fetch registers a fresh listener.
   */
  private Object stateListener;
  /**
   * Names of packs requested through fetchPack that have not yet reported COMPLETED, FAILED or
   * UNKNOWN.
   */
  private HashSet pendingPacks;

  private AssetPackManagerWrapper(Context context) {
    // Rejects a second construction once the singleton exists.
    if (AssetPackManagerWrapper.instance != null) {
      throw new RuntimeException("AssetPackManagerWrapper should be created only once. "
          + "Use getInstance() instead.");
    }
    assetPackManager = AssetPackManagerFactory.getInstance(context);
    pendingPacks = new HashSet();
  }

  // Returns the instance of the wrapper singleton
  public static d getInstance2(Context context)
  {
    // Created on the first call; later calls ignore their context argument and return the same
    // object.
    if (AssetPackManagerWrapper.instance == null)
    {
      AssetPackManagerWrapper.instance = new AssetPackManagerWrapper(context);
    }

    return AssetPackManagerWrapper.instance;
  }


  private final class StateUpdateListener implements AssetPackStateUpdateListener {
    /**
     * A set, so adding the same callback twice keeps a single entry and it is notified once per
     * update.
     */
    private HashSet callbacks = new HashSet();
    private Looper looper;

    public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback) {
      // Captures the constructing thread's Looper, so updates are posted back to that thread.
      this(callback, Looper.myLooper());
    }

    public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
      callbacks.add(callback);
      this.looper = looper;
    }

    @Override
    public synchronized void onStateUpdate(AssetPackState state) {
      // These three statuses end a fetch; any other status leaves the pack pending.
      if (state.status() == AssetPackStatus.COMPLETED || state.status() == AssetPackStatus.FAILED ||
                    state.status() == AssetPackStatus.UNKNOWN) {
        // Locks the same monitor as fetchPack, so removing a pack and registering or reusing the
        // listener cannot interleave.
        synchronized (instance) {
          pendingPacks.remove(state.name());
          if (pendingPacks.isEmpty()) {
            // Unregisters whatever listener stateListener holds; a(Object) ignores null and
            // anything that is not a StateUpdateListener.
            AssetPackManagerWrapper.this.a(stateListener);
            stateListener = null;
          }
        }
      }
      if (callbacks.size() == 0) {
        return;
      }
      // Posts a snapshot of the callbacks, so an addCallback on another thread cannot change the
      // set while the runnable iterates it.
      new Handler(looper).post(new StatusUpdateRunnable(copyCallbacks(callbacks),
          state.name(), state.status(), state.totalBytesToDownload(), state.bytesDownloaded(),
          state.transferProgressPercentage(), state.errorCode()));
    }

    private Set copyCallbacks(HashSet callbacks) {
      // The clone is shallow: it is a new set, but the callback objects inside it are shared.
      return (Set)callbacks.clone();
    }

    /**
     * Synchronized on the listener, like onStateUpdate, so adding a callback never overlaps with
     * the clone taken there.
     */
    public synchronized void addCallback(IAssetPackManagerDownloadStatusCallback callback) {
      callbacks.add(callback);
    }
  }

  /**
   * Carries one state update's values to every callback in its set, running on the Looper whose
   * Handler posted it.
   */
  private static final class StatusUpdateRunnable implements Runnable {
    private Set callbacks;
    private String packName;
    private int status;
    private long totalBytes;
    private long downloadedBytes;
    private int progress;
    private int errorCode;

    StatusUpdateRunnable(Set callbacks, String packName, int status, long totalBytes, long downloadedBytes, int progress, int errorCode) {
      this.callbacks = callbacks;
      this.packName = packName;
      this.status = status;
      this.totalBytes = totalBytes;
      this.downloadedBytes = downloadedBytes;
      this.progress = progress;
      this.errorCode = errorCode;
    }

    @Override
    public void run() {
      Iterator it = callbacks.iterator();
      while (it.hasNext()) {
        ((IAssetPackManagerDownloadStatusCallback)it.next()).onStatusUpdate(this.packName,
            this.status, this.totalBytes, this.downloadedBytes, this.progress, this.errorCode);
      }
    }
  }

  // Requests the download of a pack; the callback gets notified with updates
  // on the download progress.
  private void fetchPack(String name, IAssetPackManagerDownloadStatusCallback callback, Looper looper)
  {
    // fetchPack is only reached through instance, so this locks the same object that onStateUpdate
    // locks.
    synchronized(instance) {
      if (stateListener == null) {
        // The first pending fetch registers a listener tied to this callback and Looper; later
        // fetches only add their callback, so they are notified on the first listener's Looper.
        StateUpdateListener listener = new StateUpdateListener(callback, looper);
        assetPackManager.registerListener(listener);
        stateListener = listener;
      }
      else {
        ((StateUpdateListener)stateListener).addCallback(callback);
      }
      // The pack is recorded before fetch is called, so a terminal update for it finds the name to
      // remove.
      pendingPacks.add(name);
      assetPackManager.fetch(Collections.singletonList(name));
    }
  }

  @Override
  public final Object a(IAssetPackManagerDownloadStatusCallback callback)
  {
    // This standalone listener is not stored in stateListener; the caller gets it back and passes
    // it to a(Object) to unregister it.
    AssetPackStateUpdateListener listener = new StateUpdateListener(callback);
    assetPackManager.registerListener(listener);
    return listener;
  }

  @Override
  public final String a(String name)
  {
    AssetPackLocation locationObject = assetPackManager.getPackLocation(name);
    // Returns an empty string when getPackLocation returns null.
    return locationObject == null ? "" : locationObject.assetsPath();
  }

  @Override
  public final void a(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback)
  {
    // Only a successful task reaches the callback; no failure listener is attached.
    assetPackManager.showCellularDataConfirmation(activity)
        .addOnSuccessListener(new MobileDataConfirmationListener(callback));
  }

  private static final class MobileDataConfirmationListener implements OnSuccessListener {
    private IAssetPackManagerMobileDataConfirmationCallback callback;
    private Looper looper;

    public MobileDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback callback) {
      this.callback = callback;
      // Uses the calling thread's Looper, so the confirmation result runs on the thread that asked
      // for it.
      looper = Looper.myLooper();
    }

    @Override
    public void onSuccess(Object resultCode) {
      dispatchConfirmation((Integer)resultCode);
    }

    private void dispatchConfirmation(Integer result) {
      if (this.callback != null) {
        (new Handler(this.looper)).post(
            new ConfirmationResultRunnable(this.callback, result.intValue() == Activity.RESULT_OK));
      }
    }

    private static final class ConfirmationResultRunnable implements Runnable {
      private IAssetPackManagerMobileDataConfirmationCallback callback;
      private boolean confirmed;

      ConfirmationResultRunnable(IAssetPackManagerMobileDataConfirmationCallback callback, boolean confirmed) {
        this.callback = callback;
        this.confirmed = confirmed;
      }

      @Override
      public void run() {
        this.callback.onMobileDataConfirmationResult(this.confirmed);
      }
    }
  }

  @Override
  public final void a(Object param)
  {
    // Silently ignores null and any object that did not come from a StateUpdateListener.
    if (!(param instanceof StateUpdateListener)) {
      return;
    }
    assetPackManager.unregisterListener((StateUpdateListener)param);
  }

  @Override
  public final void a(String[] param)
  {
    assetPackManager.cancel(Arrays.asList(param));
  }

  @Override
  public final void a(String[] packs, IAssetPackManagerDownloadStatusCallback callback)
  {
    for (String packName : packs) {
      // Each pack gets its own query, so a failed task can still be reported under that pack's
      // name.
      assetPackManager.getPackStates(Collections.singletonList(packName)).addOnCompleteListener(new DownloadStatusListener(callback, packName));
    }
  }

  private static final class DownloadStatusListener implements OnCompleteListener {
    private IAssetPackManagerDownloadStatusCallback callback;
    private Looper looper;
    private String packName;

    public DownloadStatusListener(IAssetPackManagerDownloadStatusCallback callback, String packName) {
      this.callback = callback;
      looper = Looper.myLooper();
      this.packName = packName;
    }

    @Override
    public void onComplete(Task task) {
      AssetPackStates states;
      try {
        states = (AssetPackStates)task.getResult();
      } catch(RuntimeExecutionException e) {
        // A failed query is reported as UNKNOWN with the exception's error code and zero bytes.
        postStatus(packName, AssetPackStatus.UNKNOWN, e.getErrorCode(), 0);
        return;
      }
      Map stateMap = states.packStates();
      // An empty state map reports nothing, so the callback is never called for this pack.
      if (stateMap.size() == 0) {
        return;
      }
      Iterator it = stateMap.values().iterator();
      // Report the status of errored or finished packs and request a download for the others
      while (it.hasNext()) {
        AssetPackState state = (AssetPackState)it.next();
        // A pack that is errored or already terminal is reported straight away; every other state
        // leads to a download request.
        if (state.errorCode() != AssetPackErrorCode.NO_ERROR ||
            state.status() == AssetPackStatus.COMPLETED ||
            state.status() == AssetPackStatus.FAILED ||
            state.status() == AssetPackStatus.UNKNOWN) {
          // states.totalBytes() covers the whole query, and each query here asks for a single
          // pack.
          postStatus(state.name(), state.status(), state.errorCode(), states.totalBytes());
        }
        else {
          // Non-terminal packs go to the singleton's fetchPack with this request's callback and
          // Looper.
          AssetPackManagerWrapper.instance.fetchPack(state.name(), callback, looper);
        }
      }
    }

    private void postStatus(String packName, int status, int error, long totalBytes) {
      long downloadedBytes = 0;
      // Example: a COMPLETED pack with totalBytes 5000 reports 5000 of 5000 downloaded; any other
      // status reports 0 downloaded, and progress is always 0.
      if (status == AssetPackStatus.COMPLETED) {
        downloadedBytes = totalBytes;
      }
      new Handler(this.looper).post(new StatusUpdateRunnable(Collections.singleton(callback), packName,
          status, totalBytes, downloadedBytes, 0, error));
    }
  }

  @Override
  public final void a(String[] packs, final IAssetPackManagerStatusQueryCallback callback)
  {
    assetPackManager.getPackStates(Arrays.asList(packs)).addOnCompleteListener(new StatusQueryListener(callback, packs));
  }

  private static final class StatusQueryListener implements OnCompleteListener {
    private IAssetPackManagerStatusQueryCallback callback;
    private Looper looper;
    private String[] packNames;

    public StatusQueryListener(IAssetPackManagerStatusQueryCallback callback, String[] packNames) {
      this.callback = callback;
      this.looper = Looper.myLooper();
      this.packNames = packNames;
    }

    @Override
    public void onComplete(Task task) {
      // Without a callback the query result is dropped.
      if (this.callback == null) {
        return;
      }
      AssetPackStates states;
      try {
        states = (AssetPackStates)task.getResult();
      } catch (RuntimeExecutionException e) {
        // If the exception message contains a requested pack name, only the first matching pack is
        // reported; otherwise every requested pack is reported as UNKNOWN with the same error
        // code.
        String message = e.getMessage();
        for (String pack : this.packNames) {
          if (message.contains(pack)) {
            new Handler(this.looper).post(new StatusResultRunnable(
                this.callback, 0L, new String[] { pack }, new int[] { AssetPackStatus.UNKNOWN },
                new int[] { e.getErrorCode() }));
            return;
          }
        }
        int[] statuses = new int[this.packNames.length];
        int[] errorCodes = new int[this.packNames.length];
        for (int i = 0; i < this.packNames.length; i++) {
          statuses[i] = AssetPackStatus.UNKNOWN;
          errorCodes[i] = e.getErrorCode();
        }
        new Handler(this.looper).post(new StatusResultRunnable(this.callback, 0L,
            this.packNames, statuses, errorCodes));
        return;
      }
      // On success, names come from the returned state map rather than from packNames.
      Map stateMap = states.packStates();
      String[] names = new String[stateMap.size()];
      int[] statuses = new int[stateMap.size()];
      int[] errorCodes = new int[stateMap.size()];
      Iterator it = stateMap.values().iterator();
      int i = 0;
      // The arrays are filled in the map's iteration order, so index i of names, statuses and
      // errorCodes always refers to the same pack.
      while (it.hasNext()) {
        AssetPackState state = (AssetPackState)it.next();
        names[i] = state.name();
        statuses[i] = state.status();
        errorCodes[i] = state.errorCode();
        i++;
      }
      new Handler(this.looper).post(new StatusResultRunnable(this.callback,
          states.totalBytes(), names, statuses, errorCodes));
    }

    private static final class StatusResultRunnable implements Runnable {
      private IAssetPackManagerStatusQueryCallback callback;
      private long totalBytes;
      private String[] packNames;
      private int[] statuses;
      private int[] errorCodes;

      StatusResultRunnable(IAssetPackManagerStatusQueryCallback callback, long totalBytes, String[] packNames, int[] statuses, int[] errorCodes) {
        this.callback = callback;
        this.totalBytes = totalBytes;
        this.packNames = packNames;
        this.statuses = statuses;
        this.errorCodes = errorCodes;
      }

      @Override
      public void run() {
        this.callback.onStatusResult(this.totalBytes, this.packNames,
            this.statuses, this.errorCodes);
      }
    }
  }

  @Override
  public final void b(String param)
  {
    // The task returned by removePack is not observed, so no caller learns whether the removal
    // succeeded.
    assetPackManager.removePack(param);
  }
}
