/*
 * Tests several utility classes. It checks the application's setup of MiCommplatform, HTTPMethod's
 * plain and zlib requests against a local server, and compress and decompress on their own. It
 * also checks how SIMOperator maps operator codes to payment types, and toasts sent from a worker
 * thread. The server reads every request body first so /echo and /zecho can use it, and answers
 * any other path with 500.
 */
package com.cyledor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.evtetec.common.BaseActivity;
import com.evtetec.common.TestSupport;
import com.evtetec.common.WMWApplication;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.DebugMode;
import com.xiaomi.gamecenter.sdk.entry.MiGameType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.evtetec.common.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * HTTPMethod ends every response line with this separator, the last one included, so "a\nb"
     * comes back as a, NL, b, NL.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    private String url;

    /** /text answers two lines, /zlib a zlib body, /echo the request body, /zecho it inflated, upper-cased and deflated. */
    @Before
    public void serve() throws Exception {
        server = TestSupport.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            switch (path) {
                case "/text": TestSupport.reply(exchange, 200, "a\nb".getBytes()); break;
                case "/zlib": TestSupport.reply(exchange, 200, HTTPMethod.compress("zipped".getBytes())); break;
                case "/echo": TestSupport.reply(exchange, 200, body); break;
                // Inflates the body, upper-cases it and deflates it again, so a correct answer to
                // postZlib shows both that its request was compressed and that the reply was
                // inflated.
                case "/zecho": TestSupport.reply(exchange, 200, HTTPMethod.compress(new String(HTTPMethod.decompress(body), StandardCharsets.UTF_8).toUpperCase().getBytes())); break;
                default: TestSupport.reply(exchange, 500, new byte[0]);
            }
        });
        url = TestSupport.url(server);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void appStartConfiguresTheGameCenter() {
        // Robolectric creates the manifest's application class, and these checks show that its
        // start hands MiCommplatform the same appInfo object, with these ids, offline type and
        // ONLINE debug mode.
        assertSame(WMWApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertSame(WMWApplication.appInfo, MiCommplatform.appInfo);
        assertEquals("YOUR_MI_APP_ID", MiCommplatform.appInfo.appId);
        assertEquals("YOUR_MI_APP_KEY", MiCommplatform.appInfo.appKey);
        assertSame(MiGameType.offline, MiCommplatform.appInfo.appType);
        assertSame(DebugMode.ONLINE, MiCommplatform.appInfo.debugMode);
    }

    @Test
    public void getAndPostReadTheBodyLineByLine() {
        assertEquals("a" + NL + "b" + NL, HTTPMethod.get(url + "/text"));
        List<NameValuePair> form = List.of(new BasicNameValuePair("name", "x y"), new BasicNameValuePair("n", "1"));
        // The form is URL-encoded, the space becoming +, and echoed back with one separator after
        // it.
        assertEquals("name=x+y&n=1" + NL, HTTPMethod.post(url + "/echo", form));
        // An address that cannot be reached makes get return null instead of throwing.
        assertNull(HTTPMethod.get("http://127.0.0.1:1/"));
    }

    @Test
    public void zlibRequestsInflateTheReply() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("zipped", HTTPMethod.getZlib(url + "/zlib"));
        try {
            // The 500 answer for an unknown path makes getZlib throw.
            HTTPMethod.getZlib(url + "/missing");
            fail();
        } catch (Exception expected) {
        }
        assertEquals("HELLO", HTTPMethod.postZlib(context, url + "/zecho", "hello"));

        // With no active network, postZlib returns null.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(HTTPMethod.postZlib(context, url + "/zecho", "hello"));
    }

    @Test
    public void decompressUndoesCompressAndPassesOtherBytesOn() throws Exception {
        byte[] text = "text text text".getBytes();
        assertArrayEquals(text, HTTPMethod.decompress(HTTPMethod.compress(text)));
        // Bytes that are not a zlib stream come back unchanged.
        assertArrayEquals(text, HTTPMethod.decompress(text));
        // A cut or empty body ends too, and comes back as it was.
        for (byte[] body : new byte[][] { Arrays.copyOf(HTTPMethod.compress(text), 6), new byte[0] }) {
            // Runs on another thread with a five-second limit, so a decompress that never returns
            // fails with a TimeoutException instead of hanging the test; the cut stream keeps only
            // the first 6 compressed bytes.
            assertArrayEquals(body, CompletableFuture.supplyAsync(() -> HTTPMethod.decompress(body)).get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void simOperatorCodesGiveTheirPaymentType() {
        Context context = RuntimeEnvironment.getApplication();
        // Each listed code maps to its payment type, the empty code to PAYMENT_NO_SIM, and an
        // unlisted code such as 31026 to PAYMENT_UNDEFINED.
        Map<String, Integer> codes = Map.of("46001", SIMOperator.PAYMENT_UNICOM, "46006", SIMOperator.PAYMENT_UNICOM,
                "46000", SIMOperator.PAYMENT_CMCC, "46002", SIMOperator.PAYMENT_CMCC, "46007", SIMOperator.PAYMENT_CMCC,
                "898600", SIMOperator.PAYMENT_CMCC, "46003", SIMOperator.PAYMENT_CHINANET, "46005", SIMOperator.PAYMENT_CHINANET,
                "", SIMOperator.PAYMENT_NO_SIM, "31026", SIMOperator.PAYMENT_UNDEFINED);
        for (Map.Entry<String, Integer> code : codes.entrySet()) {
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(code.getKey());
            // The code is the assertion message, so a failure names the code that mapped wrongly.
            assertEquals(code.getKey(), code.getValue().intValue(), SIMOperator.getSIMOperator(context));
        }
    }

    @Test
    public void toastsFromAnotherThreadShowOnTheMainThread() throws Exception {
        // Building BaseActivity binds the toast helper on the main thread. The worker's toast
        // appears only once the main looper runs, hence the wait after join.
        Robolectric.buildActivity(BaseActivity.class).setup();
        Thread thread = new Thread(() -> HandlerUtilForToast.ToastMessage("from a thread"));
        thread.start();
        thread.join();
        waitFor(() -> showedToast("from a thread"));
    }
}
