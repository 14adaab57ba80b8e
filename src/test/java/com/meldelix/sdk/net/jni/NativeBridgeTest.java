/*
 * Loads a native library under NativeHostRunner and sends ZNetRequests through ZNetClient. The
 * native side logs each call it receives to native.log, and send waits until a new notifyComplete
 * line appears there. The checks cover GET, POST, streaming to a file, an unwritable path and a
 * 404. A last case stores a non-immediate request and sends it when flush hands the queue to the
 * native side.
 */
package com.meldelix.sdk.net.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelix.StandIn;
import com.meldelix.sdk.net.request.BaseRequest.Type;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(NativeHostRunner.class)
public class NativeBridgeTest {

    private static final Path NATIVE_LOG = StandIn.RECORD.resolveSibling("native.log");
    private static final String IMAGE = "http://static.gameco.example/sgs/sgspromo/images/xPromo_SQCL_5000001.png";

    @BeforeClass
    public static void nativeHost() throws Exception {
        StandIn.start();
        // The log is cleared once per class, so completions().get(n) is the n-th request sent by
        // this class.
        Files.deleteIfExists(NATIVE_LOG);
        System.load(new File("target/native/libznet_standin.so").getAbsolutePath());
    }

    private static ZNetResponseListener send(ZNetClient client, ZNetRequest request) throws Exception {
        ZNetResponseListener listener = new ZNetResponseListener(RuntimeEnvironment.getApplication());
        request.setListener(listener);
        // Counts existing completions first, so the wait below is only for the line this request
        // adds.
        int before = completions().size();
        client.addRequestToQueue(request);
        // the listener tells the native side on the main thread once it has read the response
        for (int i = 0; i < 200 && completions().size() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return listener;
    }

    private static List<String> nativeCalls() throws Exception {
        return Files.exists(NATIVE_LOG) ? Files.readAllLines(NATIVE_LOG) : List.of();
    }

    private static List<String> completions() throws Exception {
        return nativeCalls().stream().filter(c -> c.startsWith("notifyComplete")).collect(Collectors.toList());
    }

    @Test
    public void requestsReachTheServerAndTheNativeSideHearsOfEachAndRewritesTheQueue() throws Exception {
        ZNetClient client = new ZNetClient(RuntimeEnvironment.getApplication());

        ZNetResponseListener got = send(client, new ZNetRequest(IMAGE, Type.GET));
        assertEquals(200, got.getResponseCode());
        assertEquals("image/png", got.getResponseHeader("Content-type"));
        // A buffered success is reported with success=1 and the body's length.
        assertEquals("notifyComplete success=1 length=" + got.getResponseBody().length, completions().get(0));

        ZNetRequest post = new ZNetRequest("https://api.gateway.example/", Type.POST);
        post.setBody("v=1.1".getBytes());
        ZNetResponseListener posted = send(client, post);
        assertEquals("{\"result\":\"failure\",\"msg\":\"no DAPI payload\"}", new String(posted.getResponseBody()));

        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl/icon.png");
        ZNetRequest streamed = new ZNetRequest(IMAGE, Type.GET);
        streamed.setStreamingPath(saved.getAbsolutePath());
        ZNetResponseListener streamedTo = send(client, streamed);
        // With a streaming path, the body is written to the file instead of kept. The native side
        // is then told length=0.
        assertNull(streamedTo.getResponseBody());
        assertEquals(saved.getAbsolutePath(), streamedTo.getResponsePath());
        assertArrayEquals(got.getResponseBody(), Files.readAllBytes(saved.toPath()));
        assertEquals("notifyComplete success=1 length=0", completions().get(2));
        ZNetRequest unwritable = new ZNetRequest(IMAGE, Type.GET);
        // The parent of this path is the file written above, so the file cannot be created and the
        // call reports success=0.
        unwritable.setStreamingPath(new File(saved, "under-a-file.png").getAbsolutePath());
        send(client, unwritable);
        assertEquals("notifyComplete success=0 length=0", completions().get(3));

        ZNetRequest missing = new ZNetRequest("http://static.gameco.example/none.html", Type.GET);
        assertEquals(404, send(client, missing).getResponseCode());
        // A 404 is reported to the native side as success=0 with no length.
        assertEquals("notifyComplete success=0 length=0", completions().get(4));

        // a queued request is stored, then handed to the native side on the flush and sent
        ZNetRequest queued = new ZNetRequest("https://api.gateway.example/", Type.POST);
        queued.setBody(("p=" + URLEncoder.encode("{\"a\":\"znet.queued\",\"al\":\"{}\",\"id\":\"1\",\"ai\":\"1\",\"sn\":\"24\"}", "UTF-8")).getBytes());
        queued.setIsImmediate(false);
        client.addRequestToQueue(queued);
        // The request may not be stored before addRequestToQueue returns, so getRequestCount is
        // polled for up to 5 seconds.
        for (int i = 0; i < 100 && client.getRequestCount() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, client.getRequestCount());
        client.flush();
        StandIn.awaitCall("znet.queued {} sn=24", 1);
        // The flush reports the stored count of 1 with pointer=0 before the request is sent.
        assertTrue(nativeCalls().contains("notifyQueueIsReady pointer=0 count=1"));
    }
}
