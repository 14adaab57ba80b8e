package com.meldelix.msc.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.msc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemovePopUpTest {

    @Test
    public void closeButtonFinishesThePopUp() {
        RemovePopUp popUp = Robolectric.buildActivity(RemovePopUp.class).setup().get();
        assertFalse(popUp.isFinishing());
        assertTrue(popUp.findViewById(R.id.remove_close).performClick());
        assertTrue(popUp.isFinishing());
    }
}
