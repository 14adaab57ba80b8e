/*
 * Tests XPromoButton and provides the button, counter and awaitCount helpers that the activity and
 * inbox tests reuse. The page load delay is set to zero before any button is built. Buttons poll
 * the badge count, show it, store the modify time, and open XPromoActivity on a click.
 */
package com.meldelix.sdk.msc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldelix.StandIn;
import com.meldelix.msc.app.Hub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XPromoButtonTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
        XPromoButton.setPageLoadDelay(0);
    }

    /**
     * Expects exactly one or four values. One value is the gid. Four values pick the
     * eight-argument constructor with its last two arguments null. Two or three values would index
     * past the array.
     */
    static XPromoButton button(Activity activity, String... values) {
        XPromoButton button = values.length == 1 ? new XPromoButton(activity, null, values[0])
                : new XPromoButton(activity, null, values[0], values[1], values[2], values[3], null, null);
        activity.setContentView(button);
        return button;
    }

    static TextView counter(View button) {
        return button.findViewById(R.id.x_promo_button_counter);
    }

    /** Waits until the button's counter shows something. */
    static String awaitCount(View button) throws Exception {
        // Polls at most 100 times at 50 ms each, about 5 seconds, running Hub.idle each time. It
        // returns the current text even if the counter never became visible.
        for (int i = 0; i < 100 && counter(button).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            Hub.idle();
        }
        return counter(button).getText().toString();
    }

    @Test
    public void buttonPollsTheBadgeCountShowsItAndOpensXPromoOnClick() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        XPromoButton button = button(game, "80000004");
        // The polled count shows as "3". The request carries clientId "3" and the gid as
        // caller_gameId, and the modify time from the reply is saved under prevModifyTime in
        // XPromoActivity_Prefs.
        assertEquals("3", awaitCount(button));
        StandIn.awaitCall("sgs.getBadgeCounter {\"clientId\":\"3\",\"caller_gameId\":\"80000004\"", 1);
        assertEquals("1700000000", game.getSharedPreferences("XPromoActivity_Prefs", 0).getString("prevModifyTime", null));

        button.setButtonImage(XPromoButton.BUTTON_SMALL);
        assertNotNull(((ImageButton) button.findViewById(R.id.x_promo_image_button)).getDrawable());
        // A non-empty label makes the text visible, and an empty label hides it with GONE.
        button.setButtonLabel("New!");
        assertEquals(View.VISIBLE, button.findViewById(R.id.x_promo_text).getVisibility());
        button.setButtonLabel("");
        assertEquals(View.GONE, button.findViewById(R.id.x_promo_text).getVisibility());

        // A click starts XPromoActivity with the gid extra and hides the counter with INVISIBLE.
        button.findViewById(R.id.x_promo_image_button).performClick();
        Hub.idle();
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(XPromoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("80000004", opened.getStringExtra("gid"));
        assertEquals(View.INVISIBLE, counter(button).getVisibility());
        button.cleanup();
    }

    @Test
    public void countShowsHiddenAtZeroAsIsUpTo99AndAs99PlusAbove() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        XPromoButton button = button(game, "80000004");
        button.cleanup();
        // Cleanup comes first, so the counts set here by hand are what the counter shows. For
        // example, 1 and 99 show as they are, 100 shows as "99+", and 0 hides the counter.
        button.updateCount(1);
        Hub.idle();
        assertEquals("1", counter(button).getText().toString());
        button.updateCount(99);
        Hub.idle();
        assertEquals("99", counter(button).getText().toString());
        button.updateCount(100);
        Hub.idle();
        assertEquals("99+", counter(button).getText().toString());
        button.updateCount(0);
        Hub.idle();
        assertEquals(View.INVISIBLE, counter(button).getVisibility());
    }
}
