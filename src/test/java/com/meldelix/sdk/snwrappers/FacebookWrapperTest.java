/*
 * Drives FacebookWrapper through login, friend lists, feed and request dialogs, and logout under
 * Robolectric. Each asynchronous answer is captured in an Answer future. The static
 * Facebook.sUserAnswer decides whether the next login or dialog completes, cancels or fails. setUp
 * clears the wrapper singleton so each test starts without a session, and userAnswers sets the
 * answer back to COMPLETE after every test. Errors are compared only by the numeric code the
 * wrapper passes to onError.
 */
package com.meldelix.sdk.snwrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.meldelix.sdk.util.Friend;
import com.meldelix.sdk.util.SocialUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookWrapperTest {

    private Activity mActivity;
    private FacebookWrapper mWrapper;

    /** Hands the listener's answer back; an error becomes an exception carrying its code. */
    static class Answer<T> extends CompletableFuture<T> implements SocialUtil.SocialResponseListener<T> {
        @Override
        public void onRequestComplete(T result) {
            complete(result);
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // Only the code is kept, as the exception message, so tests compare codes as strings
            // such as "404". The error text is dropped.
            completeExceptionally(new Exception(Integer.toString(errorCode)));
        }

        T await() throws Exception {
            // The ten-second bound makes a listener that is never called end in a
            // TimeoutException, which fails the test instead of hanging it.
            return get(10, TimeUnit.SECONDS);
        }

        /**
         * Returns the code of a failed answer. A normal completion returns "none", so an assertion
         * expecting a code fails with a readable value. A TimeoutException is not caught and
         * propagates.
         */
        String error() throws Exception {
            try {
                await();
                return "none";
            } catch (ExecutionException e) {
                // get wraps the exception built in onError in an ExecutionException, and the
                // message of its cause is the error code.
                return e.getCause().getMessage();
            }
        }
    }

    @Before
    public void setUp() {
        // Clearing the static sWrapper before getInstance keeps one test's wrapper, and the
        // session it holds, from carrying into the next test.
        ReflectionHelpers.setStaticField(FacebookWrapper.class, "sWrapper", null);
        // setup() takes the activity through create, start and resume, so it can host the login
        // and dialog calls.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mWrapper = FacebookWrapper.getInstance(mActivity, "4711");
    }

    @After
    public void userAnswers() {
        // sUserAnswer is static, so a test that leaves it at CANCEL or FAIL would change how the
        // logins in later tests end.
        Facebook.sUserAnswer = Facebook.COMPLETE;
    }

    private void login() throws Exception {
        Answer<Integer> login = new Answer<>();
        mWrapper.login(mActivity, login);
        // A successful login answers -1, and so does the logout checked further down.
        assertEquals(Integer.valueOf(-1), login.await());
    }

    @Test
    public void loginFriendsDialogsAndLogout() throws Exception {
        login();
        assertTrue(mWrapper.hasValidSession());
        String uid = mWrapper.getUserId();
        // The reported user name is "user" followed by the user id, which ties both values to the
        // same login.
        assertEquals("user" + uid, mWrapper.getUserName());
        // The expiry time is compared with System.currentTimeMillis, so it must be in milliseconds
        // and lie in the future.
        assertTrue(mWrapper.getAccessTokenExpTime() > System.currentTimeMillis());
        String token = mWrapper.getAccessToken();
        login(); // an already valid session answers at once
        assertEquals(token, mWrapper.getAccessToken());

        Answer<ArrayList<Friend>> friends = new Answer<>();
        mWrapper.getFriends(friends);
        assertEquals(3, friends.await().size());
        assertTrue(friends.await().get(0).mName.startsWith("Friend "));
        Answer<ArrayList<Friend>> appFriends = new Answer<>();
        mWrapper.getAppFriends(true, appFriends);
        Answer<ArrayList<Friend>> others = new Answer<>();
        mWrapper.getAppFriends(false, others);
        assertEquals(3, appFriends.await().size());
        // Asking for app friends with true and with false gives different lists, shown by their
        // first SN user ids differing.
        assertNotEquals(appFriends.await().get(0).mSNUID, others.await().get(0).mSNUID);

        Answer<ArrayList<Friend>> feed = new Answer<>();
        // The four nulls leave the optional dialog fields out. The answer's first Friend carries
        // the "42" passed as the target.
        mWrapper.presentFeedDialog(mActivity, "42", "Title", "Caption", "Text", null, null, null, null, feed);
        assertEquals("42", feed.await().get(0).mSNUID);

        Answer<HashMap<String, ArrayList<Friend>>> request = new Answer<>();
        mWrapper.presentRequestDialogToFriends(mActivity, new ArrayList<>(Arrays.asList(new Friend(null, "7"), new Friend(null, "8"))),
                "Play with me", null, null, request);
        // The request answer maps a key to a list of recipients. Only the first value is read, and
        // it must hold both friends passed in.
        ArrayList<Friend> to = request.await().values().iterator().next();
        assertEquals(2, to.size());
        Answer<HashMap<String, ArrayList<Friend>>> suggested = new Answer<>();
        mWrapper.presentRequestDialogWithSuggestedFriends(mActivity, new ArrayList<>(Arrays.asList(new Friend(null, "7"))),
                "Play with me", "note", null, suggested);
        // When friends are only suggested, the answer's recipient list is empty.
        assertTrue(suggested.await().values().iterator().next().isEmpty());

        Answer<Integer> logout = new Answer<>();
        mWrapper.logout(logout);
        assertEquals(Integer.valueOf(-1), logout.await());
        assertNull(mWrapper.getAccessToken());
        // After logout, authorizeCallback with a null intent is only required not to throw.
        mWrapper.authorizeCallback(32665, Activity.RESULT_OK, null);
    }

    @Test
    public void cancelAndFailureOfLoginAndDialogsReachTheListenerWithTheirCodes() throws Exception {
        Facebook.sUserAnswer = Facebook.CANCEL;
        Answer<Integer> cancelled = new Answer<>();
        mWrapper.login(mActivity, cancelled);
        // A cancelled login reports 404 and a failed one 405, and neither leaves an access token
        // behind.
        assertEquals("404", cancelled.error());
        Facebook.sUserAnswer = Facebook.FAIL;
        Answer<Integer> failed = new Answer<>();
        mWrapper.login(mActivity, failed);
        assertEquals("405", failed.error());
        assertNull(mWrapper.getAccessToken());

        Facebook.sUserAnswer = Facebook.COMPLETE;
        login();
        Bundle message = new Bundle();
        message.putString(FacebookWrapper.KEY_MESSAGE, "hi");
        Facebook.sUserAnswer = Facebook.CANCEL;
        Answer<ArrayList<Friend>> feed = new Answer<>();
        mWrapper.presentFeedDialog(mActivity, new Bundle(), feed);
        // Cancelling the feed dialog reports 426 and cancelling the request dialog 428. A failed
        // request reports 429. None of these ends the session, as the final token check shows.
        assertEquals("426", feed.error());
        Answer<HashMap<String, ArrayList<Friend>>> request = new Answer<>();
        mWrapper.presentRequestDialog(mActivity, message, request);
        assertEquals("428", request.error());
        Facebook.sUserAnswer = Facebook.FAIL;
        Answer<HashMap<String, ArrayList<Friend>>> failedRequest = new Answer<>();
        mWrapper.presentRequestDialog(mActivity, message, failedRequest);
        assertEquals("429", failedRequest.error());
        assertNotNull(mWrapper.getAccessToken());
    }

    @Test
    public void friendsWithoutASessionAreAnErrorAndADeepLinkMayCarryABareKey() throws Exception {
        Answer<ArrayList<Friend>> friends = new Answer<>();
        mWrapper.getFriends(friends);
        // Without a login, getFriends answers 411 and getAppFriends answers 413.
        assertEquals("411", friends.error());
        Answer<ArrayList<Friend>> appFriends = new Answer<>();
        mWrapper.getAppFriends(true, appFriends);
        assertEquals("413", appFriends.error());

        // The trailing "ref" has no "=", so it maps to an empty string. The request_ids value
        // "7,8" splits at the comma into two ids.
        HashMap<String, String> params = FacebookWrapper.getTrackingParams(Uri.parse("fb4711://authorize?request_ids=7,8&ref"));
        assertEquals("", params.get("ref"));
        assertEquals(2, FacebookWrapper.getRequestIds(params).length);
    }
}
