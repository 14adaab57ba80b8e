/*
 * Saves anonymous and Facebook sessions through UserSessionManager, reloads them in a new
 * instance, and checks the DAPI clients it hands out. The shared, custom and app clients must sign
 * their calls with the matching network and user. A second test shows that updating a session's
 * token changes the session string held by its shared client. The static getSessionNative returns
 * the saved session, or null once it is deleted. fresh clears the singleton so that each new
 * instance reads sessions back from storage.
 */
package com.meldelix.sdk.usersession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldelix.StandIn;
import com.meldelix.sdk.svcs.DAPIClient;
import com.meldelix.sdk.svcs.DAPIResponse;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class UserSessionManagerTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static UserSessionManager fresh() {
        // Nulling the static instance forces getInstance to build a new manager, which must then
        // load the saved sessions.
        ReflectionHelpers.setStaticField(UserSessionManager.class, "mUserSessionManager", null);
        return UserSessionManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static String send(DAPIClient client, String marker) throws Exception {
        StandIn.Answer<DAPIResponse> answer = new StandIn.Answer<>();
        client.call("track.logMilestone", "{\"m\":\"" + marker + "\"}", answer);
        assertTrue(answer.await().isSuccess());
        // Returns the recorded call text so the caller can check its trailing sn and u parts.
        return StandIn.awaitCall(marker, 1);
    }

    @Test
    public void sessionsAreSavedRestoredAndCarriedByTheirClients() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StandIn.awaitAppSignIn();
        // Clearing "sessions_pref" removes sessions left by other tests, so the restore sees only
        // the two added here.
        app.getSharedPreferences("sessions_pref", Context.MODE_PRIVATE).edit().clear().commit();
        UserSessionManager sessions = fresh();
        // Network 24 gets an anonymous session and network 1 a Facebook one, both with zid "5551".
        sessions.addSession(24, new AnonUserSession("5551", "80000004", "u77", "pw", "tok", "1999999999"));
        sessions.addSession(1, new FacebookUserSession("5551", "80000004", "fb77", "fbtok", 1999999999L));

        UserSessionManager restored = fresh();
        AnonUserSession anon = (AnonUserSession) restored.getSession(24);
        assertEquals("5551", anon.mZid);
        assertEquals("u77", anon.mUserId);
        assertEquals("fbtok", ((FacebookUserSession) restored.getSession(1)).mAccessToken);

        assertTrue(send(restored.getSharedDapiClient(24), "shared-anon").endsWith(" sn=24 u=u77"));
        // The Facebook client signs with the zid as its user, while the anonymous client above
        // uses its user id "u77".
        assertTrue(send(restored.getSharedDapiClient(1), "shared-fb").endsWith(" sn=1 u=5551"));
        assertTrue(send(restored.getCustomDapiClient(1, "http://api.gameco.example"), "custom-fb").endsWith(" sn=1 u=5551"));
        StandIn.Answer<DAPIResponse> elsewhere = new StandIn.Answer<>();
        // A custom URL with a path the server does not serve ends with HTTP 404 in the answer's
        // code. exceptionally absorbs the failure so get only waits for it.
        restored.getCustomDapiClient(24, "https://api.gamesdk.example/nowhere/").call("track.logMilestone", "{}", elsewhere);
        elsewhere.exceptionally(e -> null).get(20, TimeUnit.SECONDS);
        assertEquals(404, elsewhere.code);
        DAPIClient appClient = restored.getAppDapiClient("https://api.sdk.example/", "80000009", "s3cret", 18, "5551");
        // The app client is signed with the secret, so its call ends with only the network and has
        // no user part.
        assertTrue(send(appClient, "app-signed").endsWith(" sn=18"));

        assertTrue(restored.deleteSession(1));
        // A new manager no longer finds the deleted session, so the deletion was written to
        // storage.
        assertFalse(fresh().hasSession(1));
    }

    @Test
    public void refreshedTokensReachTheSharedClientsAndTheNativeSideGetsTheSavedSession() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StandIn.awaitAppSignIn();
        UserSessionManager sessions = fresh();
        AnonUserSession anon = new AnonUserSession("5551", "80000004", "u77", "pw", "tok", "1999999999");
        FacebookUserSession fb = new FacebookUserSession("5551", "80000004", "fb77", "fbtok", 1999999999L);
        sessions.addSession(24, anon);
        sessions.addSession(1, fb);
        DAPIClient anonClient = sessions.getSharedDapiClient(24);
        DAPIClient fbClient = sessions.getSharedDapiClient(1);
        // update changes a session's token in place, and the shared clients created before it pick
        // up the change.
        anon.update("tok2", "2000000000");
        fb.update("fbtok2", 2000000000L);
        // The anonymous client keeps only the quoted token in mSession, while the Facebook client
        // keeps a JSON object with access_token.
        assertEquals("\"tok2\"", ReflectionHelpers.getField(anonClient, "mSession"));
        assertTrue(ReflectionHelpers.<String>getField(fbClient, "mSession").contains("\"access_token\":\"fbtok2\""));

        // getSessionNative is reached by reflection and returns the same string that serialize
        // produces.
        assertEquals(anon.serialize(), ReflectionHelpers.callStaticMethod(UserSessionManager.class, "getSessionNative",
                ClassParameter.from(Context.class, app), ClassParameter.from(int.class, 24)));
        sessions.deleteSession(1);
        assertNull(ReflectionHelpers.callStaticMethod(UserSessionManager.class, "getSessionNative",
                ClassParameter.from(Context.class, app), ClassParameter.from(int.class, 1)));
    }
}
