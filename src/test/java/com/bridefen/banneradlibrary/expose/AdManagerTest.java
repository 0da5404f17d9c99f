/*
 * Drives the library only through AdManager, as a host would, against a local HTTP ad server on a
 * free port. Each test starts with the singletons reset, a new server and a new activity. Most
 * first call init and lay out the ruler, so that a card width is saved before downloadAd sizes the
 * ad from it. Downloads finish after the calls return, so the tests poll the local store until the
 * message's bean appears.
 */
package com.bridefen.banneradlibrary.expose;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.bridefen.banneradlibrary.TestHost;
import com.bridefen.banneradlibrary.db.AdvertiseDatabase;
import com.bridefen.banneradlibrary.domain.CoreRequestParams;
import com.bridefen.banneradlibrary.domain.RichMediaBean;
import com.bridefen.banneradlibrary.util.AppUtils;
import com.bridefen.banneradlibrary.util.FileNameUtil;
import com.bridefen.banneradlibrary.widget.RichMediaRulerView;
import com.bridefen.banneradlibrary.widget.RichMediaView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import adserver.StubAdServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Each job of the library, through AdManager as a host app calls it, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private HttpServer server;
    private String base;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The reset comes first, because the database and downloader would otherwise keep the
        // previous test's application and data.
        TestHost.resetSingletons();
        server = StubAdServer.start(0);
        base = "http://localhost:" + server.getAddress().getPort();
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        // Each test has its own server, and stopping it frees the port and threads.
        server.stop(0);
    }

    private File cacheFolder() {
        // init creates this folder, and each downloaded ad lies in a subfolder of it.
        return new File(activity.getFilesDir(), "SampleSdk/" + activity.getPackageName());
    }

    /** init, then the ruler laid out in the activity, which saves the card width. */
    private void initAndLayOut() {
        AdManager.init(activity, base + "/ads");
        // "no-ad" has no stored ad, so the ruler comes back, and idling the looper lays it out and
        // saves its width.
        activity.setContentView(AdManager.getRichMediaView(activity, "no-ad"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RichMediaBean download(String tagId, final String msgId) throws Exception {
        AdManager.downloadAd(activity, tagId, "95555", msgId, "Sample Org", "news");
        // downloadAd returns before the ad is stored, so the bean is awaited for up to 20 s and
        // then read again to return it.
        TestHost.waitFor("the ad of " + msgId, () -> AdManager.getLocalRichMediaBean(activity, msgId) != null);
        return AdManager.getLocalRichMediaBean(activity, msgId);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads straight from the server, outside the library, to compare bytes with what was
        // saved.
        return AppUtils.readStreamBytes(new URL(url).openStream());
    }

    @Test
    public void initCreatesTheCacheFolderAndSavesTheHost_beforeItNothingRuns() {
        // Before init nothing runs. getRichMediaView gives null, and downloadAd stores no request
        // even though the network is off and a card width is set, the two conditions that
        // otherwise keep a request.
        assertNull(AdManager.getRichMediaView(activity, "m1"));
        TestHost.setOnline(activity, false);
        AppUtils.saveCardWidth(activity, 320);
        AdManager.downloadAd(activity, "slot-1", "95555", "m1", "Sample Org", "news");
        assertNull(AdvertiseDatabase.queryStore(activity, "m1"));

        AdManager.init(activity, base + "/ads");
        // init has created the cache folder and saved both the host and its success flag.
        assertTrue(cacheFolder().isDirectory());
        assertEquals(base + "/ads", AppUtils.getAdHost(activity));
        assertTrue(AppUtils.isInitSuccess(activity));
    }

    @Test
    public void downloadAdStoresTheLocalisedAd_andReusesACachedCreative() throws Exception {
        initAndLayOut();
        RichMediaBean bean = download("slot-1", "m1");

        File html = new File(bean.getHtmlPath());
        File js = new File(bean.getHtmlPath().replace(".html", ".js"));
        // The html lies in a folder of its own directly inside the cache folder.
        assertEquals(cacheFolder(), html.getParentFile().getParentFile());
        assertTrue(read(html).contains("<script src=\"" + js.getName() + "\"></script>"));
        // Rebuilds the script URL that the server named in its bid. For tag "slot-1" the creative
        // is "ad" plus the tag with its non-alphanumerics removed, "adslot1", and the size is the
        // bean's width x height.
        String script = new String(fetch(base + "/script/adslot1_" + bean.getWidth() + "x" + bean.getHeight() + ".js"), "UTF-8");
        // Each http URL in the served script is an image. The saved script must name it by its
        // local file name in quotes, and its saved file must hold the served bytes.
        Matcher url = Pattern.compile("http[^\"]*").matcher(script);
        int images = 0;
        while (url.find()) {
            images++;
            assertTrue(read(js).contains("\"" + FileNameUtil.toLocalFileName(url.group()) + "\""));
            File image = new File(html.getParentFile(), FileNameUtil.toFileName(url.group()));
            assertArrayEquals(fetch(url.group()), Files.readAllBytes(image.toPath()));
        }
        // The served script names exactly two images, a banner and a logo.
        assertEquals(2, images);
        // The saved script has no absolute URL left, so the page fetches nothing from the network.
        assertFalse(read(js).contains("http"));

        // m2 asks for the same slot and so gets the same creative, and the stored files are reused
        // rather than fetched again, which leaves path and lastModify unchanged.
        RichMediaBean reused = download("slot-1", "m2");
        assertEquals(bean.getHtmlPath(), reused.getHtmlPath());
        assertEquals(bean.getLastModify(), reused.getLastModify());
    }

    @Test
    public void downloadAdOffline_keepsOneRequestPerMessage() {
        initAndLayOut();
        TestHost.setOnline(activity, false);
        // Offline, each request is kept for later, and a second request for the same message
        // replaces the first one.
        AdManager.downloadAd(activity, "slot-1", "95555", "m1", "Sample Org", "news");
        AdManager.downloadAd(activity, "slot-2", "95555", "m1", "Sample Org", "news");

        List<CoreRequestParams> kept = AdvertiseDatabase.queryStoreList(activity);
        assertEquals(1, kept.size());
        assertEquals("slot-2", kept.get(0).getTagId());
        int width = AppUtils.getCardWidth(activity);
        assertEquals(width, kept.get(0).getWidth());
        // The height is width * 9 / 16 in integer arithmetic, so a 320 width gives 2880 / 16 =
        // 180.
        assertEquals(width * 9 / 16, kept.get(0).getHeight());
        // Nothing is downloaded offline, so no bean exists yet.
        assertNull(AdManager.getLocalRichMediaBean(activity, "m1"));
    }

    @Test
    public void resendDownloadRequest_downloadsEachKeptRequestAndForgetsIt() throws Exception {
        initAndLayOut();
        TestHost.setOnline(activity, false);
        AdManager.downloadAd(activity, "slot-1", "95555", "m1", "Sample Org", "news");
        AdManager.downloadAd(activity, "slot-2", "95555", "m2", "Sample Org", "news");
        // Two messages give two kept requests, since only a repeat of the same message replaces
        // one.
        assertEquals(2, AdvertiseDatabase.queryStoreList(activity).size());

        TestHost.setOnline(activity, true);
        // Back online, resend downloads each kept request. The wait ends only when both beans
        // exist and the kept list is empty.
        AdManager.resendDownloadRequest(activity);
        TestHost.waitFor("both ads, and no kept request", () -> AdManager.getLocalRichMediaBean(activity, "m1") != null
                && AdManager.getLocalRichMediaBean(activity, "m2") != null
                && AdvertiseDatabase.queryStoreList(activity).isEmpty());
    }

    @Test
    public void getRichMediaView_isTheRulerUntilTheAdIsStored() throws Exception {
        AdManager.init(activity, base + "/ads");
        View ruler = AdManager.getRichMediaView(activity, "m1");
        assertTrue(ruler instanceof RichMediaRulerView);
        // The card width is 0 until a ruler has been laid out.
        assertEquals(0, AppUtils.getCardWidth(activity));
        activity.setContentView(ruler);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ruler.getWidth() > 0);
        // The ruler fills the width offered with no height, and its size change saved that width.
        assertEquals(0, ruler.getHeight());
        assertEquals(ruler.getWidth(), AppUtils.getCardWidth(activity));

        RichMediaBean bean = download("slot-1", "m1");
        View view = AdManager.getRichMediaView(activity, "m1");
        assertTrue(view instanceof RichMediaView);
        // Once the ad is stored, the same call gives a RichMediaView that is already loading the
        // html by file URL.
        assertEquals("file://" + bean.getHtmlPath(), shadowOf((RichMediaView) view).getLastLoadedUrl());
        assertTrue(((RichMediaView) view).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void richMediaView_reportsLoadingAndClosingToItsListener() throws Exception {
        initAndLayOut();
        download("slot-1", "m1");
        RichMediaView view = (RichMediaView) AdManager.getRichMediaView(activity, "m1");
        final List<String> events = new ArrayList<>();
        view.setUiListener(new UiListener() {
            public void onLoadStart(RichMediaView v) { events.add("start"); }
            public void onLoadSuccess(RichMediaView v) { events.add("success"); }
            public void onLoadFailed(RichMediaView v, Exception e) { events.add("failed " + e.getMessage()); }
            public void onAdClosed(RichMediaView v) { events.add("closed"); }
        });

        // The client's callbacks are called by hand in the order start, finish, start, error,
        // finish. The second finish must not count as success because an error came before it.
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = shadowOf(view).getLastLoadedUrl();
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        client.onPageStarted(view, url, null);
        client.onReceivedError(view, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", url);
        client.onPageFinished(view, url);
        view.close();

        // -14 is the value of ERROR_FILE_NOT_FOUND, which appears as a number in the failure
        // message.
        assertEquals(Arrays.asList("start", "success", "start", "failed -14 not found: " + url, "closed"), events);
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void deleteDownloadedAd_removesOlderAdsAndKeepsNewerOnes() throws Exception {
        initAndLayOut();
        File old = new File(download("slot-1", "m1").getHtmlPath()).getParentFile();
        File recent = new File(download("slot-2", "m2").getHtmlPath()).getParentFile();
        // Back-dates m1's folder by an hour while m2's is seconds old, so deleteDownloadedAd with
        // 60000 removes only m1's folder and stored bean.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 3600000));

        AdManager.deleteDownloadedAd(activity, 60000);
        // The test polls, because the deletion may finish after the call returns.
        TestHost.waitFor("the old ad gone", () -> !old.exists() && AdManager.getLocalRichMediaBean(activity, "m1") == null);
        assertTrue(recent.isDirectory());
        assertNotNull(AdManager.getLocalRichMediaBean(activity, "m2"));
    }

    @Test
    public void getLocalRichMediaBean_givesTheStoredAdOfTheMessage() throws Exception {
        initAndLayOut();
        RichMediaBean bean = download("slot-1", "m1");
        // A message that was never downloaded gives null.
        assertNull(AdManager.getLocalRichMediaBean(activity, "m2"));
        int width = AppUtils.getCardWidth(activity);
        assertEquals(width, bean.getWidth());
        assertEquals(width * 9 / 16, bean.getHeight());
        assertTrue(new File(bean.getHtmlPath()).isFile());
        // A stored ad carries a set modification time.
        assertTrue(bean.getLastModify() > 0);
    }
}
