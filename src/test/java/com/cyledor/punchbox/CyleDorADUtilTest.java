/*
 * Tests CyleDorADUtil against a local HTTP server that both config URL properties point to. A
 * config fetch takes two requests: the endpoint answers with JSON naming <server>/doc, and /doc
 * answers with whatever document holds. So each test sets document, calls updateConfig and waits
 * for updateConfigFinish. releaseAD in @After lets the next test's share get a new instance.
 */
package com.cyledor.punchbox;

import android.app.Activity;
import android.os.Bundle;

import com.evtetec.common.TestSupport;
import com.punchbox.PunchBox;
import com.punchbox.listener.AdListener;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CyleDorADUtilTest {

    /**
     * Copy-on-write list and volatile field, because the server thread writes requests and reads
     * document while the test thread does the opposite.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private volatile String document;
    private HttpServer server;
    private Activity activity;
    private CyleDorADUtil util;
    private CountDownLatch finished;

    @Before
    public void serve() throws Exception {
        server = TestSupport.serve(exchange -> {
            String request = exchange.getRequestURI().toString();
            requests.add(request);
            // Any path other than /doc, e.g. /config/game=a+b, is answered with
            // {"url":"<server>/doc"}.
            String body = request.startsWith("/doc") ? document : "{\"url\":\"" + TestSupport.url(server) + "/doc\"}";
            TestSupport.reply(exchange, 200, body.getBytes());
        });
        System.setProperty("cyledor.ad.config.url", TestSupport.url(server) + "/config/");
        // The test endpoint is used only in debug mode, as the third request in the first test
        // shows.
        System.setProperty("cyledor.ad.config.url.test", TestSupport.url(server) + "/test/");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        util = share();
    }

    @After
    public void release() {
        util.releaseAD();
        server.stop(0);
    }

    private CyleDorADUtil share() {
        CyleDorADUtil shared = CyleDorADUtil.shareCyleDorADUtil(activity);
        // A fresh latch for each share, so each instance's updateConfigFinish is awaited on its
        // own.
        finished = new CountDownLatch(1);
        shared.initAd(new AdConfigCallback() {
            @Override
            public void updateConfigFinish() {
                finished.countDown();
            }
        });
        return shared;
    }

    private void download(String document) throws Exception {
        this.document = document;
        Bundle parameters = new Bundle();
        parameters.putString("game", "a b");
        // The value "a b" reaches the server as game=a+b, appended to the endpoint path.
        util.setConfigURL_Params(parameters);
        util.updateConfig();
        assertTrue(finished.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void configIsDownloadedOnceFromTheEndpointThatTheModeNames() throws Exception {
        // Before setConfigURL_Params has been called, updateConfig sends nothing.
        util.updateConfig();
        assertTrue(requests.isEmpty());

        download("{\"isOpenAd\":1,\"Status\":2}");
        assertEquals(1, util.getIsShowAd());
        assertEquals(List.of("/config/game=a+b", "/doc"), requests);
        // A second updateConfig after a finished fetch adds no request, even after join has
        // returned.
        util.updateConfig();
        util.join();
        assertEquals(2, requests.size());

        util.releaseAD();
        util = share();
        util.setDebugMode(true);
        download("{\"isOpenAd\":0,\"Status\":1}");
        assertEquals(0, util.getIsShowAd());
        assertEquals("/test/game=a+b", requests.get(2));
    }

    @Test
    public void adsShowOnlyWhenOpenInTheModeThatTheStatusGives() throws Exception {
        // With no config loaded, showAD shows nothing and shownMode stays 0; once a config is
        // loaded, the shown mode equals Status.
        util.showAD();
        assertEquals(0, PunchBox.getInstance(activity).shownMode);

        download("{\"isOpenAd\":1,\"Status\":2}");
        util.showAD();
        assertEquals(2, PunchBox.getInstance(activity).shownMode);

        util.releaseAD();
        util = share();
        download("{\"isOpenAd\":1,\"Status\":1}");
        util.showAD();
        assertEquals(1, PunchBox.getInstance(activity).shownMode);
        // With Status 1, the listener's failure message is logged under Tag_wcx.
        assertTrue(ShadowLog.getLogsForTag("Tag_wcx").stream().anyMatch(log -> log.msg.equals("广告弹出中onFailedToReceiveAd")));
    }

    @Test
    public void reloadModeRegistersOnceAndReleaseStartsAfresh() {
        util.setAdReloadMode();
        AdListener registered = PunchBox.getInstance(activity).reloadListener;
        // A repeated call registers no new listener, and the first one stays.
        util.setAdReloadMode();
        assertSame(registered, PunchBox.getInstance(activity).reloadListener);

        PunchBox punchBox = PunchBox.getInstance(activity);
        // releaseAD drops the PunchBox instance, so getInstance builds a new one, and the next
        // share returns a new util.
        util.releaseAD();
        assertNotSame(punchBox, PunchBox.getInstance(activity));
        CyleDorADUtil released = util;
        util = share();
        assertNotSame(released, util);
    }
}
