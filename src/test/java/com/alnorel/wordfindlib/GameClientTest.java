/*
 * Points GameClient at a loopback HttpServer that records each request path. The test switches the
 * server's status and body between phases. It checks how many times each call is sent and which
 * message the Recorder receives when the call fails. The URL is also stored under baseUrl in the
 * shared prefs before the client is made. The phases are: an error status, a 200 whose body is
 * unusable, and a stopped server.
 */
package com.alnorel.wordfindlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** GameClient's retry rules and the messages its failures report, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class GameClientTest {

    /**
     * Synchronized, because the server's handler thread adds to it while the test thread reads it.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * volatile, so that the handler thread sees the status and body the test switches to partway
     * through.
     */
    volatile int status = 500;
    volatile String body = "server error";
    HttpServer http;

    @After
    public void tearDown() {
        if (http != null)
            http.stop(0);
        TestSupport.tearDown(null);
    }

    @Test
    public void failedRequestsRetryThenReportTheirMessage() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, which is what the client will read.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        String url = "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
        TestSupport.prefs().edit().putString("baseUrl", url).commit();
        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        ServerMessageHandlerTest.Recorder recorder = new ServerMessageHandlerTest.Recorder();
        GameClient client = new GameClient(app, "", url, new PlayerProfile(), recorder);

        // An HTTP error status is a ProtocolException: retried up to each request's attempts.
        client.fetchStats(Constants.VERSION_CODE, new PlayerProfile(), app.getPackageName());
        assertEquals("showMessage[can not connect]", recorder.next());
        client.joinGame(Constants.VERSION_CODE);
        assertEquals("showMessage[close game]", recorder.next());
        boolean[] loaded = {false};
        client.fetchLanguages(languages -> loaded[0] = true, Constants.VERSION_CODE);
        assertEquals("showMessage[close game results]", recorder.next());
        // Attempts per request: get_stats 2, join_game 3, getLanguages 3. That is eight requests
        // in all, in call order.
        assertEquals(Collections.nCopies(2, "/get_stats"), requests.subList(0, 2));
        assertEquals(Collections.nCopies(3, "/join_game"), requests.subList(2, 5));
        assertEquals(Collections.nCopies(3, "/getLanguages"), requests.subList(5, 8));
        assertEquals(8, requests.size());
        // The listener never ran, so a failed fetch does not reach it.
        assertTrue(!loaded[0]);

        // An answer the config can't be read from is reported as a failed connection, without retry.
        status = 200;
        // A JSON object with no fields: the request succeeds, but no config can be read from it.
        body = "{}";
        client.fetchStats(Constants.VERSION_CODE, new PlayerProfile(), app.getPackageName());
        assertEquals("showMessage[can not connect]", recorder.next());
        // One request more than before, for nine in all.
        assertEquals(9, requests.size());

        // Nothing listening: the language list fails the same way.
        http.stop(0);
        client.fetchLanguages(languages -> loaded[0] = true, Constants.VERSION_CODE);
        assertEquals("showMessage[close game results]", recorder.next());
        // Nothing else was queued, so each failure reports once.
        assertTrue(!loaded[0] && recorder.calls.isEmpty());
    }
}
