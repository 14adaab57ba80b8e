/*
 * Parses Feed objects from JSON. The body sits under "b", with an int type under "ft" and a
 * category code under "fc". Comments, likes and their counts sit under numbered keys. Unknown type
 * or category values fall back to FEED_PUBLISH and GAME_FEED, and a missing part leaves null or an
 * empty value instead of throwing.
 */
package com.meldelix.sdk.msc.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.msc.feeds.enums.FeedCategory;
import com.meldelix.sdk.msc.feeds.enums.FeedType;
import com.meldelix.sdk.msc.feeds.model.Feed;
import com.meldelix.sdk.msc.feeds.model.FeedBody;
import com.meldelix.sdk.msc.feeds.model.FeedComment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

    @Test
    public void typeAndCategoryComeFromTheBodyWithDefaultsForUnknownValues() throws Exception {
        // Type id 2 maps to FEED_ACTION, and "SU" maps to STATUS_UPDATE.
        Feed action = new Feed(new JSONObject("{\"b\":{\"id\":\"9\",\"ft\":2,\"fc\":\"SU\"}}"));
        assertEquals(FeedType.FEED_ACTION, action.getBody().getFeedType());
        assertEquals(FeedCategory.STATUS_UPDATE, action.getBody().getCategory());
        // Type 7 and category "zz" are unknown, so they fall back to FEED_PUBLISH and GAME_FEED.
        Feed unknown = new Feed(new JSONObject("{\"b\":{\"ft\":7,\"fc\":\"zz\"}}"));
        assertEquals(FeedType.FEED_PUBLISH, unknown.getBody().getFeedType());
        assertEquals(FeedCategory.GAME_FEED, unknown.getBody().getCategory());
        // The five-argument FeedBody serializes with the same defaults, writing typeId and the
        // category code.
        JSONObject update = new FeedBody("5551", "hello", "80000004", "5552", null).toJson();
        assertEquals(FeedType.FEED_PUBLISH.typeId, update.getInt("ft"));
        assertEquals(FeedCategory.GAME_FEED.category, update.getString("fc"));
    }

    @Test
    public void commentsAreKeyedByTimestampAndCommenter() throws Exception {
        // Comments sit under "0", and each key is either "timestamp:zid" or a bare zid. Like zids
        // sit under "3". Counts of 2 and 1 are given under "7" and "9".
        Feed feed = new Feed(new JSONObject("{\"7\":2,\"0\":{\"1700000000:55\":\"nice\",\"66\":\"old style\"},\"3\":[\"55\"],\"9\":1}"));
        FeedComment dated = feed.getComments().get("1700000000:55");
        assertEquals(1700000000L, dated.getCommentTimestamp());
        assertEquals("55", dated.getCommenterZid());
        assertEquals("nice", dated.getComment());
        // A key without a colon is taken as the commenter zid, with timestamp 0.
        FeedComment undated = feed.getComments().get("66");
        assertEquals(0L, undated.getCommentTimestamp());
        assertEquals("66", undated.getCommenterZid());
        assertEquals(2, feed.getCommentCount());
        assertEquals(1, feed.getLikeCount());
        assertEquals("55", feed.getLikeZids().get(0));
    }

    @Test
    public void missingPartsLeaveEmptyValues() throws Exception {
        Feed feed = new Feed(new JSONObject("{}"));
        assertNull(feed.getBody());
        assertTrue(feed.getComments().isEmpty());
        assertTrue(feed.getLikeZids().isEmpty());
        assertEquals(0, feed.getCommentCount());
        // An empty "b" still builds a body, with empty attachment and profile lists.
        Feed bare = new Feed(new JSONObject("{\"b\":{}}"));
        assertTrue(bare.getBody().getAttachments().isEmpty());
        assertTrue(bare.getBody().getProfiles().isEmpty());
    }
}
