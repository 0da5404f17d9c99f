/*
 * Tests DownloadTask on its own, without AdManager. Each test fills a status map with the URLs at
 * 0, starts the task on a temporary folder and records what the callback reports. The list is a
 * CopyOnWriteArrayList because the test polls it while reports may come from other threads.
 */
package com.bridefen.banneradlibrary.download;

import com.bridefen.banneradlibrary.TestHost;
import com.bridefen.banneradlibrary.listener.DownloadCallback;
import com.bridefen.banneradlibrary.util.AppUtils;
import com.bridefen.banneradlibrary.util.FileNameUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import adserver.StubAdServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects "all" for success or the exception's text for an error, in the order reported.
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();

    /** Starts a task on the given resources and waits for its first report. */
    private void downloadAll(String... urls) throws Exception {
        Map<String, Integer> status = new HashMap<>();
        for (String url : urls) {
            status.put(url, 0);
        }
        DownloadTask task = new DownloadTask("ad1", status, folder.getRoot());
        task.setCallback(new DownloadCallback() {
            public void onAllDownloaded(DownloadTask t) { reports.add("all"); }
            public void onDownloadError(DownloadTask t, Exception e) { reports.add(e.toString()); }
        });
        task.startAll();
        // Only the first report is awaited, so the assertions see a later report only if it
        // arrived by then.
        TestHost.waitFor("the download", () -> !reports.isEmpty());
    }

    /** The url is given as a script holds it, with escaped slashes. */
    @Test
    public void aResourceSplitAcrossThreads_arrivesWholeUnderItsNameAndIsReportedOnce() throws Exception {
        HttpServer server = StubAdServer.start(0);
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/image/big_200x200.png";
            // This is the form a minified script uses. The file name is derived from the escaped
            // form, while DownloadThread undoes the escapes to fetch.
            String asInScript = url.replace("/", "\\/");
            downloadAll(asInScript);

            File dir = folder.getRoot();
            // The same bytes are fetched directly from the server, outside the task, to compare
            // with the saved file.
            byte[] expected = AppUtils.readStreamBytes(new URL(url).openStream());
            // The body must be large enough to be split into ranges, so the 200x200 png is served
            // uncompressed.
            assertTrue(expected.length >= 10 * 1024);
            assertArrayEquals(expected, Files.readAllBytes(new File(dir, FileNameUtil.toFileName(asInScript)).toPath()));
            // The folder holds one entry, the finished file, with nothing left beside it.
            assertEquals(1, dir.list().length);
            assertEquals("[all]", reports.toString());
        } finally {
            server.stop(0);
        }
    }

    /** A script that names no resource has nothing to wait for; one of no length can't be fetched. */
    @Test
    public void noResources_isAllDownloaded_aResourceOfNoLength_isAnError() throws Exception {
        // With no URLs the task reports "all" with no error.
        downloadAll();
        assertEquals("[all]", reports.toString());

        reports.clear();
        // A file URL of zero bytes gives exactly one report, an IOException, and no "all".
        downloadAll(folder.newFile("empty.png").toURI().toString());
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).startsWith("java.io.IOException"));
    }
}
