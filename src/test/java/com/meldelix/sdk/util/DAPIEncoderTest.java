/*
 * Pins the exact output of DAPIEncoder. This covers the JSON payload with the arguments embedded
 * as a quoted string, the SHA-1 signature over the fields, and the URL that joins them with
 * version 1.1. The two encodePayload forms differ only by the session and user fields that user
 * mode appends.
 */
package com.meldelix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DAPIEncoderTest {

    /**
     * These are raw JSON arguments. In the payload they become a string, so their quotes are
     * escaped.
     */
    private static final String ARGS = "{\"x\":1}";

    @Test
    public void payloadQuotesTheArgumentsAndAddsTheSessionOnlyInUserMode() throws Exception {
        // The field order is a, al, id, ai, sn, and the call id, app id and network are all
        // strings.
        assertEquals("{\"a\":\"track.count\",\"al\":\"{\\\"x\\\":1}\",\"id\":\"7\",\"ai\":\"80000004\",\"sn\":\"24\"}",
                DAPIEncoder.encodePayload("track.count", ARGS, "7", "80000004", "24"));
        // The session string is itself quoted JSON, so its quotes are escaped once more inside the
        // us field.
        assertEquals("{\"a\":\"track.count\",\"al\":\"{\\\"x\\\":1}\",\"id\":\"7\",\"ai\":\"80000004\",\"sn\":\"24\","
                + "\"us\":\"\\\"tok\\\"\",\"u\":\"42\"}",
                DAPIEncoder.encodePayload("track.count", ARGS, "7", "80000004", "24", "\"tok\"", "42"));
    }

    @Test
    public void signatureIsSha1OfTheFieldsWithTheSecretOnlyInAppMode() throws Exception {
        // sha1("track.count:{"x":1}:7:80000004:24:s3cret:1.1"), worked out outside the code
        assertEquals("12dd4e9457dc39c40657da3fcc0f5c7e5b8e0337",
                DAPIEncoder.encodeSignature("track.count", ARGS, "7", "80000004", "24", "s3cret"));
        // sha1("track.count:{"x":1}:7:80000004:24:1.1"): user mode has no secret
        assertEquals("3b3db814a29362bbd3c9e59b3c49f5aa5768676a",
                DAPIEncoder.encodeSignature("track.count", ARGS, "7", "80000004", "24"));
    }

    @Test
    public void encodedUrlCarriesPayloadSignatureAndVersion() throws Exception {
        // Null session and user plus a secret give an app-mode URL. p is the URL-encoded payload
        // without us or u, s is the same signature as the app-mode case above, and v comes last.
        String url = DAPIEncoder.encode("http://h/", "track.count", ARGS, "7", "80000004", "24", null, null, "s3cret");
        assertEquals("http://h/?p=%7B%22a%22%3A%22track.count%22%2C%22al%22%3A%22%7B%5C%22x%5C%22%3A1%7D%22%2C%22id%22%3A%227%22"
                + "%2C%22ai%22%3A%2280000004%22%2C%22sn%22%3A%2224%22%7D&s=12dd4e9457dc39c40657da3fcc0f5c7e5b8e0337&v=1.1", url);
        // the default URL, which may carry a user's session, is the SSL one
        assertTrue(DAPIEncoder.encode("sgs.x", ARGS, "7", "80000004", "1", "{\"access_token\":\"t\"}", "1:9", null)
                .startsWith("https://api.gamesdk.example/?p="));
    }
}
