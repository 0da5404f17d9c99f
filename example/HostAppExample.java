/*
 * One short example: a host app's part, under Robolectric (the Android host here), against the
 * stand-in ad server in stubs/. It is not part of the default test run; run it with
 *   mvn -B test -Dtest=HostAppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.bridefen.banneradlibrary.domain.RichMediaBean;
import com.bridefen.banneradlibrary.expose.AdManager;
import com.bridefen.banneradlibrary.expose.UiListener;
import com.bridefen.banneradlibrary.util.AppUtils;
import com.bridefen.banneradlibrary.widget.RichMediaView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import adserver.StubAdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric creates the activity and runs its lifecycle up to resume, so the library gets a real
 * Context and the activity has a window that can lay out content views.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void showAnAd() throws Exception {
        // Port 0 lets the system choose a free port, and the URL below reads the chosen port back
        // from the server's address, so the run never depends on a fixed port being free.
        HttpServer server = StubAdServer.start(0);
        try {
            Activity activity = Robolectric.setupActivity(Activity.class);
            String url = "http://localhost:" + server.getAddress().getPort() + "/ads";
            AdManager.init(activity, url);
            System.out.println("init(" + url + "): initialised " + AppUtils.isInitSuccess(activity));

            // No ad is stored yet for "msg-1", so this returns the ruler view and not a
            // RichMediaView.
            View ruler = AdManager.getRichMediaView(activity, "msg-1");
            activity.setContentView(ruler);
            // Layout is queued on the main looper, and idle() runs it, so the ruler's
            // onSizeChanged saves the card width before downloadAd needs it to size the ad.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("getRichMediaView, no ad yet: " + ruler.getClass().getSimpleName()
                    + ", card width saved " + AppUtils.getCardWidth(activity));

            // downloadAd returns before the ad is stored, so the loop checks the local store every
            // 100 ms for up to 20 s.
            AdManager.downloadAd(activity, "slot-1", "95555", "msg-1", "Sample Org", "news");
            long deadline = System.currentTimeMillis() + 20000;
            while (AdManager.getLocalRichMediaBean(activity, "msg-1") == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            // The store is read again because the loop also ends at the deadline with nothing
            // stored.
            RichMediaBean bean = AdManager.getLocalRichMediaBean(activity, "msg-1");
            if (bean == null) {
                throw new AssertionError("no ad was stored");
            }
            File html = new File(bean.getHtmlPath());
            System.out.println("downloadAd: stored " + bean.getWidth() + "x" + bean.getHeight() + " ad, files in "
                    + html.getParent() + ":");
            for (File file : html.getParentFile().listFiles()) {
                System.out.println("  " + file.getName() + "  " + file.length() + " bytes");
            }
            System.out.println(new String(Files.readAllBytes(html.toPath()), "UTF-8"));
            // The script lies beside the html under the same name with .js.
            System.out.println(new String(Files.readAllBytes(new File(bean.getHtmlPath().replace(".html", ".js")).toPath()), "UTF-8"));

            // A bean is now stored for "msg-1", so the same call gives a RichMediaView, which
            // begins loading the html in its constructor.
            RichMediaView view = (RichMediaView) AdManager.getRichMediaView(activity, "msg-1");
            view.setUiListener(new UiListener() {
                public void onLoadStart(RichMediaView v) { System.out.println("UiListener: load start"); }
                public void onLoadSuccess(RichMediaView v) { System.out.println("UiListener: load success"); }
                public void onLoadFailed(RichMediaView v, Exception e) { System.out.println("UiListener: load failed " + e); }
                public void onAdClosed(RichMediaView v) { System.out.println("UiListener: closed"); }
            });
            activity.setContentView(view);
            System.out.println("getRichMediaView, ad stored: RichMediaView loading " + shadowOf(view).getLastLoadedUrl());
            // Robolectric's WebView renders nothing: it is told to report the page as loaded.
            shadowOf(view).performSuccessfulPageLoadClientCallbacks();
            // The listener was set after the constructor's load, so the page is loaded again for
            // the listener to print start and success.
            view.loadUrl(shadowOf(view).getLastLoadedUrl());
            shadowOf(Looper.getMainLooper()).idle();
            view.close();
        } finally {
            // The server is stopped even when the wait failed, which frees the port and its
            // threads.
            server.stop(0);
        }
    }
}
