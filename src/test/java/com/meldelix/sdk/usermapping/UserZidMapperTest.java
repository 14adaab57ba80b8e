/*
 * Maps social network user ids to zids and back through UserZidMapper, using the server started by
 * StandIn. Answer turns the SocialResponseListener callbacks into a future whose failure message
 * reads "code message". The test checks both directions for network 1 and confirms the forward
 * mapping sent one request with the given uids. It also checks that a network with no mapping
 * reaches onError.
 */
package com.meldelix.sdk.usermapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldelix.StandIn;
import com.meldelix.sdk.util.Friend;
import com.meldelix.sdk.util.SocialUtil;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserZidMapperTest {

    static class Answer extends CompletableFuture<ArrayList<Friend>> implements SocialUtil.SocialResponseListener<ArrayList<Friend>> {
        @Override
        public void onRequestComplete(ArrayList<Friend> result) {
            complete(result);
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // The exception message joins the code and the text, so the test can match on a prefix
            // such as "418 ...".
            completeExceptionally(new Exception(errorCode + " " + errorMsg));
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void snUidsMapToZidsAndBackAndAFailureReachesOnError() throws Exception {
        UserZidMapper mapper = UserZidMapper.getInstance(RuntimeEnvironment.getApplication(), "80000004");
        Answer toZids = new Answer();
        // For network 1 with two uids, the answer holds one Friend per uid, each with its zid and
        // SN uid filled in.
        mapper.getSnUidToZidMappings(1, new JSONArray().put("4001").put("4002"), toZids);
        ArrayList<Friend> friends = toZids.get(20, TimeUnit.SECONDS);
        assertEquals(2, friends.size());
        assertEquals("184001", friends.get(0).mZid);
        assertEquals("4001", friends.get(0).mSNUID);
        // Exactly one recorded call has these arguments, with fromNetwork as a number and the uids
        // as strings.
        assertEquals(1, StandIn.count("zids.map {\"fromNetwork\":1,\"uids\":[\"4001\",\"4002\"]}"));

        Answer toSnUids = new Answer();
        mapper.getZidsToSnUidMappings(1, new JSONArray().put("184002"), toSnUids);
        Friend back = toSnUids.get(20, TimeUnit.SECONDS).get(0);
        assertEquals("184002", back.mZid);
        assertEquals("4002", back.mSNUID);

        Answer unknownNetwork = new Answer();
        mapper.getZidsToSnUidMappings(7, new JSONArray().put("184002"), unknownNetwork);
        try {
            unknownNetwork.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // A network without mappings makes the mapper fail to build its response, which
            // reaches onError with code 418.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("418 Error building getUserMapping response"));
        }
        // This check runs even when the catch was skipped, so a normal completion still fails the
        // test.
        assertTrue(unknownNetwork.isCompletedExceptionally());
    }
}
