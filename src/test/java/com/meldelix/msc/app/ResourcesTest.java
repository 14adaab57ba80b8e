/*
 * Checks that the app's packaged resources match its R classes. For each package's R class, every
 * constant that resolves to a resource must have a type and entry name equal to the nested class
 * and field name. The number that resolve must also equal the count of public entries in
 * public.xml. A second test checks that the Application is MSCApp and that the bundled default
 * data asset parses as JSON.
 */
package com.meldelix.msc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Each of these packages has its own R class, and every one is checked against the same
     * resource table.
     */
    private static final String[] R_PACKAGES = {
        "com.meldelix.msc.widget.tmobile", "com.meldelix.sdk.anon", "com.meldelix.sdk.installtracker",
        "com.meldelix.sdk.lifecycle", "com.meldelix.sdk.localstorage", "com.meldelix.sdk.msc",
        "com.meldelix.sdk.net", "com.meldelix.sdk.snwrappers", "com.meldelix.sdk.svcs", "com.meldelix.sdk.util"};

    @Test
    public void everyRConstantNamesTheResourceAaptPlacedAtItsId() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int defined = 0;
        for (String pkg : R_PACKAGES) {
            // The count restarts for each package, so every package's R must resolve exactly as
            // many ids as public.xml declares.
            defined = 0;
            for (Class<?> type : Class.forName(pkg + ".R").getClasses()) {
                for (Field f : type.getFields()) {
                    int id = f.getInt(null);
                    String name;
                    try {
                        name = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
                    } catch (Resources.NotFoundException notDefined) {
                        continue;
                    }
                    // The message names the constant, such as pkg.R.string.app_name, so a mismatch
                    // points straight at it.
                    assertEquals(pkg + ".R." + type.getSimpleName() + "." + f.getName(),
                            type.getSimpleName() + "/" + f.getName(), name);
                    defined++;
                }
            }
            assertEquals(pkg, definedInPublicXml(), defined);
        }
    }

    private static int definedInPublicXml() throws Exception {
        try (Scanner s = new Scanner(new java.io.File("src/main/res/values/public.xml"))) {
            // Counts the occurrences of "<public " in the file, read through a path relative to
            // the test's working directory.
            return (int) s.findAll("<public ").count();
        }
    }

    @Test
    public void applicationIsMscAppAndTheDefaultDataAssetReads() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MSCApp);
        try (Scanner s = new Scanner(RuntimeEnvironment.getApplication().getAssets().open("default_data.dapi"))) {
            // The \A delimiter makes the whole asset one token, and its "n" array must have at
            // least one entry.
            assertTrue(new org.json.JSONObject(s.useDelimiter("\\A").next()).getJSONArray("n").length() > 0);
        }
    }
}
