/*
 * Exercises several utilities: Log, which writes to logcat before init and to a rolling file after
 * it, and UuidManager, which keeps one id per install. It also covers the Crypto HMAC helpers,
 * DefaultJacksonParser, JavascriptBridgeTest and MeldelixLifecycle. The file log is written off
 * the test thread, so awaitLogged polls the file until the expected text appears.
 */
package com.meldelix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.meldelix.msc.app.MSCApp;
import com.meldelix.sdk.lifecycle.MeldelixLifecycle;
import com.meldelix.sdk.util.json.DefaultJacksonParser;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private static String awaitLogged(File log, String text) throws Exception {
        // Polls every 20 ms up to 100 times, about two seconds. It then returns whatever the file
        // holds, so a failed assertion shows the content.
        for (int i = 0; i < 100 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains(text)); i++) {
            Thread.sleep(20);
        }
        return new String(Files.readAllBytes(log.toPath()));
    }

    @Test
    public void logGoesToLogcatAndAfterInitToItsFileWhichRollsOverPastItsSize() throws Exception {
        Log.w("UtilitiesTest", "before init");
        // Before init, lines reach only logcat, which ShadowLog records.
        assertTrue(ShadowLog.getLogsForTag("UtilitiesTest").stream().anyMatch(l -> l.msg.equals("before init")));

        Context app = RuntimeEnvironment.getApplication();
        Log.init(app, true);
        File log = new File(Log.pathToFile());
        // The log file lives in the app's cache directory as "zlog.log".
        assertEquals(new File(app.getCacheDir(), "zlog.log"), log);
        Log.e("UtilitiesTest", "first line");
        Log.i("UtilitiesTest", "second line");
        String text = awaitLogged(log, "second line");
        // Each line is the level letter and three spaces, then month-day and time, a tab, the tag
        // padded to 50 characters, a tab and the message.
        assertTrue(text, java.util.regex.Pattern.compile("(?m)^E   \\d\\d-\\d\\d [0-9:.]+\\t {37}UtilitiesTest\\tfirst line$").matcher(text).find());

        // Filling the file with 70000 zero bytes pushes it past its size limit, so the next write
        // rolls it over.
        Files.write(log.toPath(), new byte[70000]);
        Log.d("UtilitiesTest", "after rollover");
        String rolled = awaitLogged(log, "after rollover");
        assertTrue(log.length() < 70000);
        // The rolled file starts with logged text rather than the zero bytes written before.
        assertTrue(rolled.charAt(0) != 0);
    }

    @Test
    public void uuidIsKeptPerInstall() {
        Context app = RuntimeEnvironment.getApplication();
        String uuid = UuidManager.getUuid(app);
        // The id is 32 lowercase hex digits. A second call returns the same value, and the same
        // value is stored in the backup preferences file.
        assertTrue(uuid.matches("[0-9a-f]{32}"));
        assertEquals(uuid, UuidManager.getUuid(app));
        assertEquals(uuid, app.getSharedPreferences(UuidManager.BACKUP_PERFERENCES_FILE_NAME, 0).getString("uuid", null));
    }

    @Test
    public void hmacsMatchTheRfcTestVectors() throws Exception {
        // RFC 2202 / RFC 4231 test case 2, as base64
        String data = "what do ya want for nothing?";
        assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", Crypto.hash_hmac_sha1(data, "Jefe"));
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=", Crypto.hash_hmac_sha256(data, "Jefe"));
        assertEquals("dQx4PmqwtQPqqG4xCl23OA==", Crypto.hash_hmac_shaMD5(data, "Jefe"));
    }

    @Test
    public void jacksonParserReadsObjectsArraysAndTrees() throws Exception {
        assertEquals(3, DefaultJacksonParser.parseAsJSONObject(new StringReader("{\"a\":{\"b\":[1,2,3]}}"))
                .getJSONObject("a").getJSONArray("b").length());
        assertEquals("x", DefaultJacksonParser.parseAsJSONArray(new StringReader("[\"x\",{\"y\":true}]")).getString(0));
        JsonNode tree = DefaultJacksonParser.parseAsJsonNode(new StringReader("{\"game\":{\"id\":42,\"tags\":[\"a\"]}}"));
        // getIntValue and getTextValue are the node accessors of the org.codehaus.jackson package
        // that DefaultJacksonParser returns.
        assertEquals(42, tree.get("game").get("id").getIntValue());
        assertEquals("a", tree.get("game").get("tags").get(0).getTextValue());
    }

    @Test
    public void bridgeTestAnswersNotBrokenAndTheLifecycleKnowsTheApp() {
        List<Boolean> results = new ArrayList<>();
        JavascriptBridgeTest.getInstance(RuntimeEnvironment.getApplication()).isBridgeBroken(results::add);
        // The bridge answers through the main looper, so the looper is run forward 100 ms before
        // the result list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Exactly one callback arrives, and it reports that the bridge is not broken.
        assertEquals(List.of(false), results);

        assertTrue(MeldelixLifecycle.getApplicationContext() instanceof MSCApp);
        assertEquals("com.meldelix.msc.widget.tmobile", MeldelixLifecycle.getPackageName());
        MeldelixLifecycle.getSharedPrefs("lifecycle").edit().putString("k", "v").commit();
        assertEquals("v", RuntimeEnvironment.getApplication().getSharedPreferences("lifecycle", 0).getString("k", null));
        // getSharedPrefs opens a separate preferences file per name, so "other" does not see the
        // "k" written to "lifecycle".
        assertFalse(MeldelixLifecycle.getSharedPrefs("other").contains("k"));
    }
}
