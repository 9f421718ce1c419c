/*
 * Runs BaseActivity end to end against a local HTTP server that serves files from a temporary
 * folder; DMOAssetManager.SERVER_PROPERTY points the asset managers at it. Each app folder holds a
 * catalog.json built from catalog and asset, plus the asset files, and a missing file gets a 404.
 * The tests wait for the exact toasts that BaseActivity.tell shows and count requests per path in
 * hits. They can hold every .zip response on the hold latch to catch a download midway.
 */
package com.evtetec.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dmo.ampslib.DMOAssetManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static com.evtetec.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

@RunWith(RobolectricTestRunner.class)
public class AssetDownloadTest {

    /**
     * App folder that the doof manager's catalog and files are served from.
     */
    private static final String DOOF = "wheresmyperry-doofiap";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
    /**
     * A count of 0 lets zips through at once. A test swaps in a count-1 latch to block them, and
     * volatile makes the new latch visible to the server threads.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;

    @Before
    public void serveFolder() throws Exception {
        server = TestSupport.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the hold, so a held zip request already shows in hits, which several
            // tests wait on.
            hits.merge(path, 1, Integer::sum);
            try {
                if (path.endsWith(".zip")) {
                    hold.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The request path maps straight into the folder, and anything that is not a file gets
            // a 404 with an empty body.
            File file = new File(folder.getRoot(), path);
            TestSupport.reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
        });
        System.setProperty(DMOAssetManager.SERVER_PROPERTY, TestSupport.url(server));
    }

    @After
    public void stop() {
        System.clearProperty(DMOAssetManager.SERVER_PROPERTY);
        // Released before the server stops, so no handler thread stays blocked on hold.
        hold.countDown();
        server.stop(0);
    }

    private void put(String path, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private void catalog(String app, String... assets) throws Exception {
        // E.g. catalog("x", a, b) writes x/catalog.json holding [a,b].
        put(app + "/catalog.json", ("[" + String.join(",", assets) + "]").getBytes(StandardCharsets.UTF_8));
    }

    private static String asset(String name, String file, int version, boolean archive) {
        // E.g. asset("wolf_asset", "wolf.dat", 2, false) gives
        // {"name":"wolf_asset","file":"wolf.dat","version":2,"archive":false}.
        return String.format("{\"name\":\"%s\",\"file\":\"%s\",\"version\":%d,\"archive\":%b}", name, file, version, archive);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Reads the local catalog a manager writes, and requires at least one asset, each marked
     * downloaded.
     */
    private static void assertAllDownloaded(File catalog) throws Exception {
        JSONArray assets = new JSONArray(read(catalog));
        assertTrue(assets.length() > 0);
        for (int i = 0; i < assets.length(); i++) {
            assertTrue(assets.getJSONObject(i).getBoolean("downloaded"));
        }
    }

    @Test
    public void levelOfTheWeekDownloadsNewAndNewerAssetsThenTheStoreDiscount() throws Exception {
        catalog("wolfie_lotw", asset("weslie_asset", "weslie.dat", 1, false), asset("wolf_asset", "wolf.dat", 1, false));
        put("wolfie_lotw/weslie.dat", "weslie".getBytes());
        put("wolfie_lotw/wolf.dat", "wolf".getBytes());
        catalog("discountstore", asset("DiscountStoreAsset", "store.dat", 1, false));
        put("discountstore/store.dat", "store".getBytes());

        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        String low = activity.mLevelOfWeekManager.docsDir;
        // The discount-store manager appears only later, so the wait checks that it is non-null
        // before reading its docsDir.
        waitFor(() -> showedToast("notifyLoWAMPSDownloadFinished " + low + " wolf_asset")
                && activity.mDiscountStoreManager != null
                && showedToast("notifyStoreAMPSDownloadFinished " + activity.mDiscountStoreManager.docsDir + " DiscountStoreAsset"));
        assertTrue(showedToast("notifyLoWAMPSDownloadFinished " + low + " weslie_asset"));
        assertTrue(low.endsWith("/Android/data/com.evtetec.common/amps/low/"));
        assertEquals("weslie", read(new File(low, "weslie.dat")));
        assertEquals("store", read(new File(activity.mDiscountStoreManager.docsDir, "store.dat")));
        assertAllDownloaded(new File(low, "WolfieLOTWCatalog.plist"));

        // A second start against a raised version fetches that asset alone.
        catalog("wolfie_lotw", asset("weslie_asset", "weslie.dat", 1, false), asset("wolf_asset", "wolf.dat", 2, false));
        // With wolf_asset raised to version 2 and given new content, a second start downloads only
        // that asset: weslie.dat is requested once in all, and its finished toast is not shown
        // again.
        put("wolfie_lotw/wolf.dat", "wolf 2".getBytes());
        // Cleared so the first run's toasts cannot satisfy the waits below.
        ShadowToast.reset();
        Robolectric.buildActivity(BaseActivity.class).setup();
        waitFor(() -> showedToast("notifyLoWAMPSDownloadFinished " + low + " wolf_asset"));
        assertEquals("wolf 2", read(new File(low, "wolf.dat")));
        assertEquals(1, (int) hits.get("/wolfie_lotw/weslie.dat"));
        assertFalse(showedToast("notifyLoWAMPSDownloadFinished " + low + " weslie_asset"));
    }

    @Test
    public void assetsMissingOnTheServerFail() throws Exception {
        catalog("wolfie_lotw", asset("weslie_asset", "weslie.dat", 1, false), asset("wolf_asset", "gone.dat", 1, false));
        put("wolfie_lotw/weslie.dat", "weslie".getBytes());
        catalog("discountstore", asset("DiscountStoreAsset", "gone.dat", 1, false));
        catalog(DOOF, asset("doof_pack", "gone.zip", 1, true));

        Robolectric.buildActivity(BaseActivity.class).setup();
        // Every file named in these catalogs is absent, so each manager, the doof archive
        // included, reports failure through its own notify.
        waitFor(() -> showedToast("notifyLoWAMPSDownloadFailed") && showedToast("notifyStoreAMPSDownloadFailed") && showedToast("notifyAMPSDoofDownloadFailed"));
    }

    private byte[] doofArchive() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("archive_desc.xml"));
            zip.write("<desc>doof</desc>".getBytes());
            zip.putNextEntry(new ZipEntry("Content/level.txt"));
            zip.write("level".getBytes());
        }
        return bytes.toByteArray();
    }

    @Test
    public void doofArchiveIsUnpackedDescribedAndFinished() throws Exception {
        catalog(DOOF, asset("doof_pack", "doof.zip", 1, true));
        put(DOOF + "/doof.zip", doofArchive());

        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        String doof = activity.mDoofManager.docsDir;
        waitFor(() -> showedToast("notifyAMPSDoofDownloadFinished"));
        // The content directory passed along is docsDir plus Content, and it is toasted together
        // with the description.
        assertTrue(showedToast("notifyLoadArchiveDescription " + doof + "Content: <desc>doof</desc>"));
        assertEquals("level", read(new File(doof, "Content/level.txt")));
        // After the notify returns, no description file is left in docsDir, neither the original
        // name nor a per-asset renamed copy.
        assertFalse(new File(doof, "archive_desc.xml").exists());
        assertFalse(new File(doof, "archive_desc-doof_pack.xml").exists());
        assertAllDownloaded(new File(doof, "localAmpsCatalog.catalog"));
        assertTrue(ShadowLog.getLogsForTag("WMW-BASE").stream().anyMatch(log -> log.msg.equals("notifyAMPSDoofDownloadProgress 1.0")));

        // After a pass that downloaded something, the availability check answers true.
        activity.mDoofManager.requestAMPSDownloadAvailable();
        waitFor(() -> showedToast("notifyAMPSAvailability true"));
    }

    @Test
    public void aSecondDoofPassFetchesWhatChangedAloneAndFinishesAfterIt() throws Exception {
        catalog(DOOF, asset("doof_pack", "doof.zip", 1, true), asset("doof_extra", "extra.dat", 1, false));
        put(DOOF + "/doof.zip", doofArchive());
        put(DOOF + "/extra.dat", "extra".getBytes());
        Robolectric.buildActivity(BaseActivity.class).setup();
        waitFor(() -> showedToast("notifyAMPSDoofDownloadFinished"));

        // The pack is raised and the last asset is up to date.
        catalog(DOOF, asset("doof_pack", "doof.zip", 2, true), asset("doof_extra", "extra.dat", 1, false));
        // The pack is raised to version 2 while extra.dat stays at 1, and the new latch blocks the
        // second zip download.
        hold = new CountDownLatch(1);
        ShadowToast.reset();
        Robolectric.buildActivity(BaseActivity.class).setup();
        // The zip's second request has arrived but is held, and no finished toast is shown: the
        // pass finishes only after the pack, even though extra.dat, the last asset, is up to date.
        waitFor(() -> hits.getOrDefault("/" + DOOF + "/doof.zip", 0) == 2);
        waitFor(() -> true);
        assertFalse(showedToast("notifyAMPSDoofDownloadFinished"));
        hold.countDown();
        waitFor(() -> showedToast("notifyAMPSDoofDownloadFinished"));
        assertEquals(1, (int) hits.get("/" + DOOF + "/extra.dat"));
    }

    @Test
    public void anOfflineStartLoadsTheDoofAssetsOnResume() throws Exception {
        catalog(DOOF, asset("doof_pack", "doof.zip", 1, true));
        put(DOOF + "/doof.zip", doofArchive());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network at start-up means no download. Restoring it and then pausing and
        // resuming lets onResumeAMPS start the doof pass.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();

        shadowOf(connectivity).setActiveNetworkInfo(online);
        controller.pause().resume();
        waitFor(() -> showedToast("notifyAMPSDoofDownloadFinished"));
    }

    @Test
    public void downloadIsAvailableOnlyAfterAPassThatFoundAssetsToDownload() throws Exception {
        catalog("wolfie_lotw", asset("weslie_asset", "weslie.dat", 1, false));
        put("wolfie_lotw/weslie.dat", "weslie".getBytes());

        BaseActivity first = Robolectric.buildActivity(BaseActivity.class).setup().get();
        waitFor(() -> showedToast("notifyLoWAMPSDownloadFinished " + first.mLevelOfWeekManager.docsDir + " weslie_asset"));
        first.mLevelOfWeekManager.requestAMPSDownloadAvailable();
        waitFor(() -> showedToast("notifyAMPSAvailability true"));

        // A second start finds the asset already downloaded.
        ShadowToast.reset();
        // Cleared so that the log line awaited below comes from the second start.
        ShadowLog.clear();
        BaseActivity second = Robolectric.buildActivity(BaseActivity.class).setup().get();
        waitFor(() -> ShadowLog.getLogsForTag("WMW-LOW-AMPS").stream().anyMatch(log -> log.msg.equals("localAsset: weslie.dat isDownloaded: true")));
        second.mLevelOfWeekManager.requestAMPSDownloadAvailable();
        // The second start found nothing to download, so availability is false and true is never
        // shown.
        waitFor(() -> showedToast("notifyAMPSAvailability false"));
        assertFalse(showedToast("notifyAMPSAvailability true"));
    }

    @Test
    public void pausingStopsTheDoofDownloadAndResumingStartsNoNewPass() throws Exception {
        catalog(DOOF, asset("doof_pack", "doof.zip", 1, true));
        put(DOOF + "/doof.zip", doofArchive());
        hold = new CountDownLatch(1);

        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        // Pausing while the zip is held suspends the download. After release and resume, the pass
        // is neither finished nor restarted: no toast, no Content folder, and the catalog was
        // requested only once.
        waitFor(() -> hits.containsKey("/" + DOOF + "/doof.zip"));
        controller.pause();
        hold.countDown();
        controller.resume();
        Thread.sleep(500);
        TestSupport.waitFor(() -> true);

        assertFalse(showedToast("notifyAMPSDoofDownloadFinished"));
        assertFalse(new File(controller.get().mDoofManager.docsDir, "Content").exists());
        assertEquals(1, (int) hits.get("/" + DOOF + "/catalog.json"));
    }

    @Test
    public void withNoServerSetTheServerListFailsAndTheAppGoesOn() throws Exception {
        // With no server property, the server list fails in both managers. Each prints the failure
        // to standard output, which is captured here.
        System.clearProperty(DMOAssetManager.SERVER_PROPERTY);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The wait below splits with limit -1, so n occurrences give n + 1 pieces; a length of
            // at least 3 means both managers printed the failure.
            Robolectric.buildActivity(BaseActivity.class).setup();
            // Both the level-of-the-week and the doof manager print this on failure.
            waitFor(() -> printed.toString().split("Serverlist finished failed.", -1).length >= 3);
        } finally {
            System.setOut(stdout);
        }
        // Purchases go on regardless: IAP availability is toasted as true, and no request ever
        // reached the server.
        assertTrue(showedToast("notifyIAPAvailability true"));
        assertTrue(hits.isEmpty());
    }
}
