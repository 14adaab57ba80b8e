/*
 * Checks plain HTTP requests through BaseClient and through the ConnectionManager singleton.
 * Received turns ConnectionListener callbacks into a future of "status body". A short-lived JDK
 * HttpServer answers 204 without a body, to check that a missing body still completes the call.
 */
package com.meldelix.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldelix.StandIn;
import com.meldelix.sdk.net.request.simple.HttpGetRequest;
import com.meldelix.sdk.net.request.simple.HttpPostRequest;
import com.meldelix.sdk.util.ConnectionListener;
import com.meldelix.sdk.util.ConnectionManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlainHttpTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    static class Received extends CompletableFuture<String> implements ConnectionListener {
        @Override
        public void onConnection(int statusCode, InputStream in, HttpMessage response) {
            try {
                // The body is decoded as ISO-8859-1, which maps every byte to one char, so any
                // body decodes. A null stream gives an empty body, which leaves a trailing space
                // such as "204 ".
                complete(statusCode + " " + (in == null ? "" : new String(in.readAllBytes(), "ISO-8859-1")));
            } catch (Exception e) {
                completeExceptionally(e);
            }
        }

        @Override
        public void onConnectionException(Exception e) {
            completeExceptionally(e);
        }
    }

    @Test
    public void requestsThroughABaseClientHandBackStatusAndBody() throws Exception {
        BaseClient client = new BaseClient(RuntimeEnvironment.getApplication(), "plain");
        StandIn.Answer<HttpEntity> image = new StandIn.Answer<>();
        // The image comes back as an HttpEntity with code 200. Bytes 1 to 3 read "PNG".
        client.addRequestToQueue(new HttpGetRequest("http://static.gameco.example/sgs/sgspromo/images/a.png", image));
        byte[] png = EntityUtils.toByteArray(image.await());
        assertEquals(200, image.code);
        assertEquals("PNG", new String(png, 1, 3));

        StandIn.Answer<HttpEntity> missing = new StandIn.Answer<>();
        client.addRequestToQueue(new HttpGetRequest("https://api.gateway.example/nothing", new HashMap<>(), missing));
        // A 404 is expected to fail await with a message naming 404. The code field is then
        // checked either way.
        try {
            missing.await();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
        assertEquals(404, missing.code);

        StandIn.Answer<HttpEntity> posted = new StandIn.Answer<>();
        client.addRequestToQueue(new HttpPostRequest("https://api.gateway.example/", new StringEntity("hello"), posted));
        // The POST is answered with a failure JSON body.
        assertEquals("{\"result\":\"failure\",\"msg\":\"no DAPI payload\"}", EntityUtils.toString(posted.await()));
    }

    @Test
    public void connectionManagerGetsAndPosts() throws Exception {
        Received got = new Received();
        ConnectionManager.getInstance().httpGet("http://api.gameco.example/missing.html", new ArrayList<>(), got);
        // The missing page reaches onConnection as status 404 with the server's text, not as an
        // exception.
        assertEquals("404 not found: /missing.html", got.get(20, TimeUnit.SECONDS));
        Received posted = new Received();
        ConnectionManager.getInstance().httpPost("http://api.gamesdk.example/", new ArrayList<>(), new StringEntity("x=1"), posted);
        // A failure reply still arrives as status 200, with the failure carried in the body.
        assertEquals("200 {\"result\":\"failure\",\"msg\":\"no DAPI payload\"}", posted.get(20, TimeUnit.SECONDS));

        // an answer without a body, such as 204, is still an answer
        HttpServer noContent = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        noContent.createContext("/", ex -> {
            // A length of -1 sends the 204 with no body at all.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        noContent.start();
        try {
            String url = "http://localhost:" + noContent.getAddress().getPort() + "/";
            Received gotNothing = new Received();
            ConnectionManager.getInstance().httpGet(url, new ArrayList<>(), gotNothing);
            assertEquals("204 ", gotNothing.get(20, TimeUnit.SECONDS));
            Received postedNothing = new Received();
            ConnectionManager.getInstance().httpPost(url, new ArrayList<>(), new StringEntity("x=1"), postedNothing);
            assertEquals("204 ", postedNothing.get(20, TimeUnit.SECONDS));
        } finally {
            // Stops at once without waiting for open exchanges.
            noContent.stop(0);
        }
    }
}
