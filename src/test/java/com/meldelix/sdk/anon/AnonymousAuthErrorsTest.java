/*
 * Makes two AnonymousAuth connects fail after the app's own sign-in has stored its credentials. A
 * changed stored zid gives a mismatch error, and an unknown stored userId gives a server failure.
 * Both must reach the listener's onError with their messages.
 */
package com.meldelix.sdk.anon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnonymousAuthErrorsTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void aZidMismatchAndAServerFailureReachTheListener() throws Exception {
        // Waits for the app's sign-in so the stored values exist before the test overwrites them.
        StandIn.awaitCall("auth.issueToken", 1);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("anon_prefs", Context.MODE_PRIVATE);
        // The stored zid no longer matches the one issueToken returns.
        prefs.edit().putString("zid", "999").commit();
        assertTrue(AnonymousAuthTest.connect().error().startsWith("issueToken zid mismatch error: expected 999, got "));

        // A userId the server does not know makes issueToken fail outright.
        prefs.edit().putString("userId", "nobody").commit();
        assertEquals("dapi response was null or not successful", AnonymousAuthTest.connect().error());
    }
}
