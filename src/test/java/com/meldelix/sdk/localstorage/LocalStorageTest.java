/*
 * Checks LocalStorage's two stores. The prefs manager stores typed values in a named
 * SharedPreferences file, reports each changed key to listeners, and encrypts values so that they
 * only decrypt under the key they were written to. The file manager saves, appends, reads, moves,
 * deletes and serializes under every FileType root. Score shows the hooks a SerializableObject
 * gets before writing and after reading.
 */
package com.meldelix.sdk.localstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.meldelix.sdk.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.localstorage.fileaccess.FileAccess.FileType;
import com.meldelix.sdk.localstorage.fileaccess.FileAccessManager;
import com.meldelix.sdk.localstorage.fileaccess.SerializableObject;
import com.meldelix.sdk.localstorage.preferences.Prefs;
import com.meldelix.sdk.localstorage.preferences.PrefsManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

    /**
     * preSerialize marks the object as written. postInflation rebuilds the transient text from
     * points, for example 12 gives "12 points".
     */
    static class Score extends SerializableObject {
        private static final long serialVersionUID = 1L;
        int points;
        /**
         * Transient, so it is not written and only exists again through postInflation.
         */
        transient String shown;
        boolean serialized;

        @Override
        public void preSerialize() {
            serialized = true;
        }

        @Override
        public void postInflation() {
            shown = points + " points";
        }
    }

    @Test
    public void prefsAreTypedCommittedNotifiedAndEncryptedUnderTheirKeyName() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Prefs prefs = LocalStorage.INSTANCE.getPrefsManager();
        assertSame(PrefsManager.INSTANCE, prefs);
        prefs.init(app);
        // Setup with true and a name makes the manager use that SharedPreferences file, as the
        // direct read below shows.
        prefs.setup(true, "game_prefs");
        List<String> changed = new ArrayList<>();
        // The listener receives each changed key in the order the setters ran.
        prefs.registerListener(changed::add);

        prefs.setInt("level", 7);
        // 1L << 40 is beyond int range, so reading it back shows the full long was stored.
        prefs.setLong("coins", 1L << 40);
        prefs.setFloat("ratio", 0.5f);
        prefs.setBoolean("sound", true);
        prefs.setString("name", "Ann");
        assertEquals(List.of("level", "coins", "ratio", "sound", "name"), changed);
        assertEquals(7, app.getSharedPreferences("game_prefs", Context.MODE_PRIVATE).getInt("level", 0));
        assertEquals(1L << 40, prefs.getLong("coins", 0));
        assertEquals(0.5f, prefs.getFloat("ratio", 0), 0);
        assertTrue(prefs.getBoolean("sound", false));

        prefs.setEncryptedString("secret", "open sesame");
        prefs.setEncryptedInt("pin", 4711);
        prefs.setEncryptedBoolean("vip", true);
        // The plain read returns the stored cipher text, not the value.
        assertNotEquals("open sesame", prefs.getString("secret", null));
        assertEquals("open sesame", prefs.getDecryptedString("secret", "none"));
        assertEquals(4711, prefs.getDecryptedInt("pin", 0));
        assertTrue(prefs.getDecryptedBoolean("vip", false));
        // the key name is the IV: the same cipher text read under another name does not decrypt to the value
        prefs.setString("secret2", prefs.getString("secret", null));
        assertNotEquals("open sesame", prefs.getDecryptedString("secret2", "none"));
        // A missing key returns the caller's default, and a null default comes back as null.
        assertEquals("none", prefs.getDecryptedString("missing", "none"));
        assertNull(prefs.getDecryptedString("missing", null));

        prefs.setup(false);
        // After setup(false), level reads 0, so a store other than game_prefs is in use.
        assertEquals(0, prefs.getInt("level", 0));
    }

    @Test
    public void filesAreSavedAppendedReadMovedDeletedAndSerializedInEachRoot() throws Exception {
        // Marks external storage as mounted so the external roots can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileAccess files = LocalStorage.INSTANCE.getFileAccessManager();
        assertSame(FileAccessManager.INSTANCE, files);
        files.init(RuntimeEnvironment.getApplication());
        for (FileType root : FileType.values()) {
            assertTrue(root.name(), files.saveToFile("notes/a.txt", "one", root));
            assertTrue(files.appendToFile("notes/a.txt", ",two", root));
            assertEquals("one,two", files.readFileText("notes/a.txt", root));
            assertTrue(files.saveToFile("bin/b.dat", new byte[] {1, 2}, root));
            assertTrue(files.appendToFile("bin/b.dat", new byte[] {3}, root));
            assertArrayEquals(new byte[] {1, 2, 3}, files.readFileBytes("bin/b.dat", root));
            assertTrue(files.saveToFile("bin/c.dat", new ByteArrayInputStream(new byte[] {9}), root));
            // After the move, the source is gone and the target holds the byte 9.
            assertTrue(files.moveFile("bin/c.dat", "notes/c.dat", false, root));
            assertFalse(files.getFileObject("bin/c.dat", root).exists());
            assertArrayEquals(new byte[] {9}, files.readFileBytes("notes/c.dat", root));

            Score score = new Score();
            score.points = 12;
            assertTrue(files.writeObject("save/score.obj", score, root));
            // Writing ran preSerialize on the object passed in.
            assertTrue(score.serialized);
            Score read = (Score) files.readObject("save/score.obj", root);
            // Reading ran postInflation, which set the transient text again.
            assertEquals("12 points", read.shown);

            // A plain delete of the non-empty folder fails. The call with true removes it and
            // everything in it.
            assertFalse(files.delete("notes", root, false)); // not empty
            assertTrue(files.delete("notes", root, true));
            assertFalse(files.getFileObject("notes", root).exists());
            assertTrue(files.delete("bin/b.dat", root, false));
            // bin is empty by now, since c.dat was moved out and b.dat deleted, so a plain delete
            // succeeds.
            assertTrue(files.delete("bin", root, false));
        }
    }
}
