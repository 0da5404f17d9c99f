/*
 * Checks how BannerRequest reports server answers that hold no usable bid. parseResponse is
 * private, so the test calls it by reflection with null params. InvocationTargetException is
 * unwrapped, so the method's own exception reaches the test. One listener records either "success"
 * or the error's message in a single list, whose order the assertions compare.
 */
package com.bridefen.banneradlibrary.http;

import android.content.Context;

import com.bridefen.banneradlibrary.TestHost;
import com.bridefen.banneradlibrary.domain.Bid;
import com.bridefen.banneradlibrary.domain.CoreRequestParams;
import com.bridefen.banneradlibrary.listener.AdRequestListener;
import com.bridefen.banneradlibrary.util.AppUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adserver.StubAdServer;

import static org.junit.Assert.*;

/** Each answer of the ad server that holds no usable bid reaches the request's listeners as an error. */
@RunWith(RobolectricTestRunner.class)
public class BannerRequestTest {

    private final List<String> errors = new ArrayList<>();
    private Context context;
    private BannerRequest request;

    @Before
    public void setUp() throws Exception {
        // The singletons are cleared so that loadAd starts from a fresh library on this test's
        // application.
        TestHost.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        // 320x180 is width * 9 / 16 for a 320 card width, the size downloadAd would request.
        request = new BannerRequest("slot-1", 320, 180, "95555", "m1", "Sample Org", "news");
        request.addListener(new AdRequestListener() {
            public void onOnLineRequestSuccess(Context c, CoreRequestParams params, Bid bid) {
                errors.add("success");
            }

            public void onRequestException(boolean isOnline, Exception e) {
                errors.add(e.getMessage());
            }
        });
    }

    private void parse(String json) throws Exception {
        // The lookup ties the test to this exact name and these parameter types, and a changed
        // signature fails here with NoSuchMethodException.
        Method parse = BannerRequest.class.getDeclaredMethod("parseResponse", Context.class, CoreRequestParams.class, JSONObject.class);
        parse.setAccessible(true);
        try {
            parse.invoke(request, context, null, new JSONObject(json));
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets a test catch the method's own exception, such as
            // NumberFormatException, directly.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void answersWithoutImpResponsesBidOrHtml_areReported() throws Exception {
        // The answers lack one level more each time: impResponses, then the bid, then the
        // htmlSnippet, and finally the array is empty. Each answer adds one message, so their
        // order must match the list below exactly.
        parse("{}");
        parse("{\"impResponses\":[{}]}");
        parse("{\"impResponses\":[{\"bid\":{\"creativeId\":\"ad1\"}}]}");
        parse("{\"impResponses\":[]}");
        // The expected strings must match BannerRequest's messages character for character.
        assertEquals(Arrays.asList("no ImpRespinses in response", "no bid in response", "no html in response",
                "wrong format response"), errors);
    }

    /** A width that is no number escapes parseResponse, and loadAd reports what escapes as a data error. */
    @Test
    public void aWidthThatIsNoNumber_isReportedAsADataError() throws Exception {
        try {
            // A width that is no number throws before any listener is called, which the empty list
            // confirms.
            parse("{\"impResponses\":[{\"bid\":{\"creativeId\":\"ad1\",\"htmlSnippet\":\"<p>\",\"width\":\"wide\"}}]}");
            fail();
        } catch (NumberFormatException expected) {
            assertTrue(errors.isEmpty());
        }

        HttpServer server = StubAdServer.start(0);
        try {
            // The saved host points at a script rather than /ads, so loadAd gets JavaScript back
            // instead of the JSON it parses.
            AppUtils.saveAdHost(context, "http://localhost:" + server.getAddress().getPort() + "/script/ad1_1x1.js");
            request.loadAd(context);
            // loadAd reports from off the test thread, so the test waits for the first error.
            TestHost.waitFor("the error", () -> !errors.isEmpty());
            assertEquals(1, errors.size());
            // Only the fixed prefix is checked, with the whole message shown if the check fails.
            assertTrue(errors.get(0), errors.get(0).startsWith("后台返回数据错误："));
        } finally {
            server.stop(0);
        }
    }
}
