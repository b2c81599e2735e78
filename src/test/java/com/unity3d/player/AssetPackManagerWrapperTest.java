/*
 * Exercises the asset pack wrapper against Play Core's local testing mode. It writes one slice
 * file per pack, then downloads, queries, removes and listens through the wrapper. One further
 * test feeds in a session update so the wrapper shows the mobile data dialog. Because the wrapper
 * is built once and shared, each test works on packs of its own. Play Core answers on its own
 * threads, so the helpers poll through PlayLocalTesting.await and assert that the wait succeeded.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetPackManagerWrapperTest {
    /**
     * Each test uses different packs: p1 and p2 download, p3 is only queried, p4 is removed, and
     * p5 and p6 test listeners. No test therefore depends on what another left behind.
     */
    private static final String[] PACKS = {"p1", "p2", "p3", "p4", "p5", "p6"};
    // The wrapper and Play Core keep the first context for the whole run, so the packs are served once.
    private static d wrapper;
    /**
     * The slices differ in a single character of the file name and the text, so they all have the
     * same length, and the last length written stands for any of them.
     */
    private static long sliceSize;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void serveThePacks() throws Exception {
        // Only the first test to run sets up local testing and builds the wrapper.
        if (wrapper == null) {
            PlayLocalTesting.install(activity);
            for (String pack : PACKS) {
                sliceSize = PlayLocalTesting.slice(activity, pack, pack + ".txt", "asset of " + pack).length();
            }
            // This runs after install, because the meta-data must already be in place when the
            // wrapper is first built.
            wrapper = AssetPackManagerWrapper.getInstance2(activity);
        }
    }

    @Test
    public void downloadsPacksAndGivesTheirAssetsPath() throws Exception {
        List<String> last = download("p1", "p2");

        // Both packs report status 4 last, which is the status the download helper waits for.
        assertEquals(Arrays.asList("p1 4", "p2 4"), last);
        // The path returned is the folder that holds the pack's assets, and the asset file sits
        // directly in it.
        File asset = new File(wrapper.a("p1"), "p1.txt");
        assertEquals("asset of p1", new String(Files.readAllBytes(asset.toPath()), "UTF-8"));
        // A pack that is unknown or not downloaded gives an empty string.
        assertEquals("", wrapper.a("nosuch"));
    }

    @Test
    public void queriesSizesAndStatusesAndReportsAnUnknownPack() throws Exception {
        List<Object[]> results = query("p3");
        // p3 has not been downloaded, yet its total bytes are the slice's size and its status is
        // 8.
        assertEquals(sliceSize, results.get(0)[0]);
        assertArrayEquals(new int[] {8}, (int[]) results.get(0)[2]);

        results = query("p3", "nosuch");
        // When an unknown pack is in the query, the result lists only that pack, with status 0 and
        // a non-zero error code.
        assertArrayEquals(new String[] {"nosuch"}, (String[]) results.get(0)[1]);
        assertArrayEquals(new int[] {0}, (int[]) results.get(0)[2]);
        assertTrue(((int[]) results.get(0)[3])[0] != 0);
    }

    @Test
    public void ownListenerHearsUpdatesUntilItIsRemoved() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // The returned object is the handle that must be passed back later to remove this
        // listener.
        Object listener = wrapper.a((name, status, total, done, progress, error) -> heard.add(name + " " + status));

        download("p5");
        // This listener hears p5's updates alongside the download's own callback.
        assertTrue(heard.contains("p5 4"));

        wrapper.a(listener);
        download("p6");
        // After removal no p6 update reaches it.
        assertTrue(heard.stream().noneMatch(update -> update.startsWith("p6")));
    }

    @Test
    public void removesADownloadedPack() throws Exception {
        download("p4");
        assertArrayEquals(new int[] {4}, (int[]) query("p4").get(0)[2]);

        wrapper.b("p4");

        // Removal is asynchronous, so the test polls until the pack's path comes back empty.
        assertTrue(PlayLocalTesting.await(() -> wrapper.a("p4").isEmpty()));
        // After removal the pack reports 8 again, the same status as p3, which was never
        // downloaded.
        assertArrayEquals(new int[] {8}, (int[]) query("p4").get(0)[2]);
    }

    @Test
    public void reportsWhetherMobileDataIsAccepted() throws Exception {
        // Play Core hears Play's session updates while a listener is registered.
        Object listener = wrapper.a((name, status, total, done, progress, error) -> { });
        List<Boolean> answers = Collections.synchronizedList(new ArrayList<>());

        confirm(1, answers);
        confirm(2, answers);
        wrapper.a(listener);

        // Result code 1 answers true and code 2 answers false, and the answers arrive in the order
        // of the calls.
        assertEquals(Arrays.asList(true, false), answers);
    }

    // Play's part: a session update leaves a pack waiting for Wi-Fi; its dialog answers with the result code.
    private void confirm(int resultCode, List<Boolean> answers) throws Exception {
        // Each call uses its own pack and session id, so its update is not taken for an earlier
        // one.
        String pack = "big" + resultCode;
        Bundle state = new Bundle();
        state.putStringArrayList("pack_names", new ArrayList<>(Collections.singletonList(pack)));
        state.putInt("session_id", 100 + resultCode);
        state.putInt("status:" + pack, 7);
        state.putInt("error_code:" + pack, 0);
        state.putLong("total_bytes_to_download:" + pack, 1000);
        state.putLong("bytes_downloaded:" + pack, 0);
        // Recent Android versions require a mutability flag on every PendingIntent.
        state.putParcelable("confirmation_intent",
                PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        activity.sendBroadcast(new Intent("com.google.android.play.core.assetpacks.receiver.ACTION_SESSION_UPDATE")
                .putExtra("com.google.android.play.core.assetpacks.receiver.EXTRA_SESSION_STATE", state));

        // Lets the wait spot this call's answer on top of any answers already given.
        int before = answers.size();
        Intent dialog = null;
        // Play Core takes the update in on its own thread; until then the call fails (-12) and is tried again.
        for (int tries = 0; dialog == null && tries < 50; tries++) {
            wrapper.a(activity, answers::add);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            // The wrapper starts the dialog as an activity, and that activity carries a result
            // receiver.
            dialog = shadowOf(activity).getNextStartedActivity();
        }
        ResultReceiver receiver = dialog.getParcelableExtra("result_receiver");
        // Sending the code through the receiver plays the user's choice in the dialog.
        receiver.send(resultCode, null);
        assertTrue(PlayLocalTesting.await(() -> answers.size() > before));
    }

    // Downloads the packs as the engine does and gives each pack's last "name status".
    private static List<String> download(String... packs) throws InterruptedException {
        // Keeps one slot per pack in argument order, and each update's name finds its slot by
        // indexOf. If a pack were listed twice, its second slot would never fill and the wait
        // would fail.
        List<String> last = new ArrayList<>(Collections.nCopies(packs.length, ""));
        wrapper.a(packs, (name, status, total, done, progress, error) ->
                last.set(Arrays.asList(packs).indexOf(name), name + " " + status));
        // The wait ends when every slot ends with " 4"; after 20 seconds it returns false and this
        // assertion fails.
        assertTrue(PlayLocalTesting.await(() -> last.stream().allMatch(update -> update.endsWith(" 4"))));
        return last;
    }

    // Gives the status query's results: total bytes, names, statuses and error codes.
    private static List<Object[]> query(String... packs) throws InterruptedException {
        List<Object[]> results = new ArrayList<>();
        wrapper.a(packs, (IAssetPackManagerStatusQueryCallback) (total, names, statuses, errors) ->
                results.add(new Object[] {total, names, statuses, errors}));
        // Only the first result is read, and the wait ends as soon as any result has arrived.
        assertTrue(PlayLocalTesting.await(() -> !results.isEmpty()));
        return results;
    }
}
