/*
 * Covers queued calls in DAPIClient. They are written to the ConnectionManager database, survive
 * closing it, and are sent exactly once, either on flush or together with the next immediate call.
 * It also sends a file as multipart, both from a path and from a hand-built SimpleMultipartEntity.
 * Other tests drop a stored row that cannot be read and check the error code when there is no
 * network. The queue tests wait for the app sign-in before they build a client.
 */
package com.meldelix.sdk.svcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.meldelix.StandIn;
import com.meldelix.sdk.net.ConnectionManager;
import com.meldelix.sdk.net.dao.Request;
import com.meldelix.sdk.net.dao.RequestDao;
import com.meldelix.sdk.util.DAPIEncoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DAPIQueueTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static DAPIClient client() {
        // Each call builds a new client with the same app id and network. The restart check relies
        // on a new client seeing the rows stored by the earlier one.
        return new DAPIClient(RuntimeEnvironment.getApplication(), "80000004", null, "24");
    }

    private static void awaitQueueSize(DAPIClient client, int size) throws Exception {
        // Queueing and sending happen off the test thread, so the count is polled every 50 ms for
        // up to 100 tries, about five seconds. The final assertion then reports the actual count
        // if it never matched.
        for (int i = 0; i < 100 && client.getRequestCount() != size; i++) {
            Thread.sleep(50);
        }
        assertEquals(size, client.getRequestCount());
    }

    @Test
    public void queuedCallIsStoredSurvivesANewDatabaseOpenAndIsSentOnTheNextBurstOrImmediateCall() throws Exception {
        StandIn.awaitAppSignIn();
        DAPIClient client = client();
        client.queue("track.logMilestone", "{\"milestone\":\"queued-1\"}", null);
        awaitQueueSize(client, 1);

        // the connection manager's database is closed and opened again: the stored call is still there
        Object db = Class.forName("com.meldelix.sdk.net.ConnectionManager$DBHelper").getEnumConstants()[0];
        ReflectionHelpers.callInstanceMethod(db, "close");
        DAPIClient restarted = client();
        assertEquals(1, restarted.getRequestCount());
        // Queueing alone sends nothing: the server has seen no call with this marker yet.
        assertEquals(0, StandIn.count("queued-1"));

        restarted.flush();
        StandIn.awaitCall("track.logMilestone {\"milestone\":\"queued-1\"}", 1);
        awaitQueueSize(restarted, 0);

        // a queued call also goes out with the next immediate one
        restarted.queue("track.logMilestone", "{\"milestone\":\"queued-2\"}", null);
        awaitQueueSize(restarted, 1);
        StandIn.Answer<DAPIResponse> answer = new StandIn.Answer<>();
        restarted.call("track.logMilestone", "{\"milestone\":\"immediate\"}", answer);
        assertTrue(answer.await().isSuccess());
        StandIn.awaitCall("queued-2", 1);
        awaitQueueSize(restarted, 0);
        // The pause gives a second flush time to resend the row, so a duplicate would show in the
        // count below.
        Thread.sleep(500);
        assertEquals(1, StandIn.count("queued-2")); // once, though every client flushes
    }

    @Test
    public void mediaCallSendsTheFileAsMultipart() throws Exception {
        DAPIClient client = new DAPIClient(RuntimeEnvironment.getApplication(), "http://api.feeds-service.example/", "80000004", "555", "1");
        client.setSession("{\"user_id\":\"9\",\"access_token\":\"t\",\"oauth\":true}");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        Files.write(picture.toPath(), new byte[] {1, 2, 3, 4});
        StandIn.Answer<DAPIResponse> answer = new StandIn.Answer<>();
        // The path and MIME type form the file part. The server stores the upload under the "fi"
        // value joined to the file name, and its size of four bytes shows the whole file arrived.
        client.call("sgs.addFeedAttachment", "{\"fi\":\"77\"}", picture.getAbsolutePath(), "image/png", answer);
        assertEquals("77", answer.await().getDataJSONObject().getString("res"));
        assertEquals(4, Files.size(StandIn.RECORD.resolveSibling("attachments/77-shot.png")));

        // Builds the body by hand: "v" and "p" form fields, then an image part read from a stream.
        // closeStream ends the body before it is sent.
        SimpleMultipartEntity assembled = new SimpleMultipartEntity();
        assembled.addPart("v", "1.1");
        // The arguments follow the user-mode order of encodePayload: method, arguments, call id,
        // app id, network, session, user.
        assembled.addPart("p", DAPIEncoder.encodePayload("sgs.addFeedAttachment", "{\"fi\":\"78\"}", "1", "80000004", "1", "s", "555"));
        assembled.addPart("image", "two.png", new ByteArrayInputStream(new byte[] {5, 6}));
        assembled.closeStream();
        StandIn.Answer<DAPIResponse> sent = new StandIn.Answer<>();
        client.call(assembled, sent);
        // The server echoes the "fi" value, so "78" shows this body was the one accepted.
        assertEquals("78", sent.await().getDataJSONObject().getString("res"));
    }

    @Test
    public void aFlushWithNothingToSendKeepsTheBurstTimerAndDropsARowThatCannotBeRead() throws Exception {
        StandIn.awaitAppSignIn();
        DAPIClient client = client();
        // Flushing an empty queue still leaves the burst timer in place, as the field check shows.
        client.flush();
        assertNotNull(ReflectionHelpers.getField(ConnectionManager.INSTANCE, "mBurstTimer"));

        Object db = Class.forName("com.meldelix.sdk.net.ConnectionManager$DBHelper").getEnumConstants()[0];
        RequestDao dao = ReflectionHelpers.callInstanceMethod(db, "getRequestDao");
        // The three payload bytes cannot be read as a request. The row is stored under this
        // client's name so that getRequestCount counts it, and the next flush removes it.
        dao.insert(new Request(null, client.getClientName(), new byte[] {1, 2, 3}, 0, false, System.currentTimeMillis()));
        assertEquals(1, client.getRequestCount());
        client.flush();
        assertEquals(0, client.getRequestCount());
    }

    @Test
    public void withoutANetworkTheListenerGetsError600() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the call fails before anything is sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        StandIn.Answer<DAPIResponse> answer = new StandIn.Answer<>();
        client().call("track.logVisit", "{}", answer);
        // If await returns normally the catch is skipped, and only the code check after it
        // applies.
        try {
            answer.await();
        } catch (ExecutionException e) {
            assertEquals("600 No active network", e.getCause().getMessage());
        }
        assertEquals(600, answer.code);
    }
}
