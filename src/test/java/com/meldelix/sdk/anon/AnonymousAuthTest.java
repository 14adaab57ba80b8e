/*
 * Checks AnonymousAuth against the sign-in the app runs at start. A later connect only issues a
 * token, for the stored userId, returns the stored zid and leaves an AnonUserSession with that
 * zid. getTokenInfo sends the current token. Answer turns the listener callbacks into a future, so
 * each test can wait with a timeout.
 */
package com.meldelix.sdk.anon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.StandIn;
import com.meldelix.sdk.usersession.AnonUserSession;
import com.meldelix.sdk.usersession.UserSessionManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnonymousAuthTest {

    /**
     * Completes with the zid on success, or fails with the error message as the exception message.
     */
    static class Answer extends CompletableFuture<String> implements AnonymousAuth.AnonymousAuthListener {
        @Override
        public void onSuccess(String zid) {
            complete(zid);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            completeExceptionally(new Exception(errorMessage));
        }

        /**
         * Returns the error text, or "no error: " plus the zid, so a text assertion that fails
         * shows the zid. After 20 s, TimeoutException is thrown out of the method.
         */
        String error() throws Exception {
            try {
                return "no error: " + get(20, TimeUnit.SECONDS);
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
     * Starts a connect with a new AnonymousAuth for app id 80000004 and returns its Answer without
     * waiting.
     */
    static Answer connect() {
        Answer answer = new Answer();
        new AnonymousAuth(RuntimeEnvironment.getApplication(), "80000004").connect(answer);
        return answer;
    }

    @Test
    public void firstRunRegistersTheDeviceLaterRunsOnlyIssueATokenAndTheSessionIsKept() throws Exception {
        // the app's start is the first run
        StandIn.awaitCall("auth.issueToken", 1);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("anon_prefs", Context.MODE_PRIVATE);
        String zid = prefs.getString("zid", null);
        StandIn.awaitAppSignIn();

        AnonymousAuth auth = new AnonymousAuth(RuntimeEnvironment.getApplication(), "80000004");
        Answer second = new Answer();
        auth.connect(second);
        assertEquals(zid, second.get(20, TimeUnit.SECONDS));
        // Registration happened only on the first run, so the count stays at 1.
        assertEquals(1, StandIn.count("auth.registerDevice"));
        // Both token requests, from the app start and from this connect, carry the same stored
        // userId.
        assertEquals(2, StandIn.count("auth.issueToken {\"userId\":\"" + prefs.getString("userId", null) + "\""));
        // The kept session is looked up under id 24.
        AnonUserSession session = (AnonUserSession) UserSessionManager.getInstance(RuntimeEnvironment.getApplication()).getSession(24);
        assertEquals(zid, session.mZid);

        Answer info = new Answer();
        auth.getTokenInfo(info);
        assertEquals(zid, info.get(20, TimeUnit.SECONDS));
        // The token-info call sends the token this AnonymousAuth holds.
        StandIn.awaitCall("auth.getTokenInfo {\"token\":\"" + auth.getToken() + "\"}", 1);
    }
}
