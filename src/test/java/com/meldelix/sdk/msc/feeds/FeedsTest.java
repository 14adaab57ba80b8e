/*
 * Runs feed calls end to end through the MSCDapiClient.INSTANCE singleton. Answer turns each
 * MSCResponseListener callback into a CompletableFuture that a test waits on. The first test
 * publishes two feeds, attaches a picture to the second, and reads both back. The second test
 * checks that failure replies and HTTP errors reach onError. Each test calls init first because
 * the singleton keeps the last configuration, and the second test switches its base URL.
 */
package com.meldelix.sdk.msc.feeds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldelix.StandIn;
import com.meldelix.sdk.msc.feeds.enums.FeedCategory;
import com.meldelix.sdk.msc.feeds.enums.FeedType;
import com.meldelix.sdk.msc.feeds.model.Feed;
import com.meldelix.sdk.msc.feeds.model.FeedBody;
import com.meldelix.sdk.msc.feeds.model.FeedImage;
import com.meldelix.sdk.msc.feeds.model.GetFeedResponse;
import com.meldelix.sdk.msc.feeds.requests.AddFeedAttachmentRequest;
import com.meldelix.sdk.msc.feeds.requests.GetFeedRequest;
import com.meldelix.sdk.msc.feeds.requests.PublishFeedRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    private static final String ZID = "24681357";
    private static final String SNUID = "100200300";

    /**
     * Completes with the result on success. An error becomes an exceptional completion whose cause
     * holds the message.
     */
    static class Answer<T> extends CompletableFuture<T> implements MSCResponseListener<T> {
        @Override
        public void onSuccess(T result) {
            complete(result);
        }

        @Override
        public void onError(String errorMessage) {
            completeExceptionally(new Exception(errorMessage));
        }

        T await() throws Exception {
            // Waits at most 20 seconds. A timeout throws TimeoutException, which error() does not
            // catch.
            return get(20, TimeUnit.SECONDS);
        }

        String error() throws Exception {
            try {
                // If the call succeeds, it returns "no error: " plus the result, so an expected
                // error message fails to match and shows what came back.
                return "no error: " + await();
            } catch (ExecutionException e) {
                return e.getCause().getMessage();
            }
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * Publishes a FEED_PUBLISH feed for ZID and the gid in the given category. It returns the feed
     * id from the reply.
     */
    private static String publish(String message, FeedCategory category) throws Exception {
        FeedBody body = new FeedBody(FeedType.FEED_PUBLISH, ZID, message, "80000004", null, null, category);
        Answer<String> published = new Answer<>();
        MSCDapiClient.INSTANCE.publishFeed(new PublishFeedRequest("1", SNUID, new Feed(body)), published);
        return published.await();
    }

    @Test
    public void publishedFeedsWithAnAttachmentAreReadBack() throws Exception {
        MSCDapiClient.INSTANCE.init(RuntimeEnvironment.getApplication(), "80000004", ZID, "1", SNUID, "fbtoken");
        String first = publish("Reached level 10", FeedCategory.GAME_FEED);
        String second = publish("Look at my farm", FeedCategory.STATUS_UPDATE);
        // The publish call is recorded with " sn=1 u=" followed by the zid.
        assertTrue(StandIn.awaitCall("sgs.publishFeed", 1).endsWith(" sn=1 u=" + ZID));

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "farm.png");
        // Includes a zero byte and bytes above 127, so the round trip checks that raw bytes
        // survive the upload.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        Files.write(picture.toPath(), bytes);
        Answer<String> attached = new Answer<>();
        MSCDapiClient.INSTANCE.addFeedAttachment(new AddFeedAttachmentRequest("1", SNUID, second,
                new FeedImage(picture.getAbsolutePath(), "image/png")), attached);
        assertEquals(second, attached.await());
        // The uploaded file is stored next to the record as "attachments/<feedId>-farm.png".
        assertArrayEquals(bytes, Files.readAllBytes(StandIn.RECORD.resolveSibling("attachments/" + second + "-farm.png")));

        Answer<GetFeedResponse> read = new Answer<>();
        GetFeedRequest request = new GetFeedRequest("1", SNUID);
        request.setLimit(10);
        MSCDapiClient.INSTANCE.getFeed(request, read);
        GetFeedResponse feeds = read.await();
        // The limit set on the request is sent as "l":10.
        assertTrue(StandIn.awaitCall("sgs.getFeed", 1).contains("\"l\":10"));
        // Both feeds come back newest first, so the second published feed is at index 0.
        assertEquals(2, feeds.getFeedList().size());
        FeedBody newest = feeds.getFeedList().get(0).getBody();
        assertEquals(second, newest.getFeedId());
        assertEquals("Look at my farm", newest.getMessage());
        assertEquals(FeedCategory.STATUS_UPDATE, newest.getCategory());
        assertEquals(first, feeds.getFeedList().get(1).getBody().getFeedId());
        assertEquals(SNUID, feeds.getProfileDataList().get(0).getProfileUserId());
    }

    @Test
    public void failureAnswersAndHttpErrorsReachOnError() throws Exception {
        MSCDapiClient.INSTANCE.init(RuntimeEnvironment.getApplication(), "80000004", ZID, "1", SNUID, "fbtoken");
        // a missing picture leaves the request without a body, which the server refuses
        Answer<String> noImage = new Answer<>();
        // Uses the constructor that takes a path and a MIME type directly.
        MSCDapiClient.INSTANCE.addFeedAttachment(new AddFeedAttachmentRequest("1", SNUID, "1", "/no/such/picture.png", "image/png"),
                noImage);
        assertEquals("no DAPI payload", noImage.error());

        // Re-initialising with a base URL sends getFeed to that service. A 404 there reaches
        // onError as the status line "HTTP/1.1 404 Not Found".
        MSCDapiClient.INSTANCE.init(RuntimeEnvironment.getApplication(), "http://api.feeds-service.example/v0/",
                "80000004", ZID, "1", SNUID, "fbtoken");
        Answer<GetFeedResponse> missing = new Answer<>();
        MSCDapiClient.INSTANCE.getFeed(new GetFeedRequest("1", SNUID), missing);
        assertEquals("HTTP/1.1 404 Not Found", missing.error());
    }
}
