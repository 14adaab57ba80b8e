/*
 * Checks when a badge count reaches the listener. Each case sends a success reply through
 * BadgeCountResponseHandler with a previous modify time and a previous viewed modify time. The
 * listener appends "count@mdt" to mShown, and one assertion at the end checks that list.
 */
package com.meldelix.sdk.msc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSCCounterTest {

    private final List<String> mShown = new ArrayList<>();
    /**
     * Records each count the handler passes on, as "count@mdt", so the final assertion checks both
     * the order and the values.
     */
    private final XPromoBadgeCountListener mListener = (count, mdt) -> mShown.add(count + "@" + mdt);

    private void answer(String data, String prevModifyTime, String prevViewedModifyTime) {
        // Wraps the given data object in a success envelope, so each case only varies the data
        // part.
        String reply = "{\"result\":\"success\",\"data\":" + data + "}";
        // BadgeCountResponseHandler is an inner class, so it needs an MSCCounter instance. The
        // reply is passed as a status 200 stream with a null HttpMessage.
        new MSCCounter().new BadgeCountResponseHandler(mListener, prevModifyTime, prevViewedModifyTime)
                .onConnection(200, new ByteArrayInputStream(reply.getBytes()), null);
    }

    @Test
    public void badgeShowsUnlessItsModifyTimeWasAlreadyViewedOrDefaultDatesForceIt() {
        String dated = "{\"sdt\":\"1\",\"edt\":\"9\",\"mdt\":\"500\",\"val\":4}";
        // The expected list implies three things. A matching viewed time of 500 hides the badge in
        // this case, and a viewed time of 400 shows it in the next two, whatever the previous
        // modify time is. A "default" start and end date shows 2@500 even though both times match.
        // A zero value, or a reply without "mdt", shows nothing.
        answer(dated, "500", "500");
        answer(dated, "400", "400");
        answer(dated, "500", "400");
        answer("{\"sdt\":\"default\",\"edt\":\"default\",\"mdt\":\"500\",\"val\":2}", "500", "500");
        answer("{\"sdt\":\"1\",\"edt\":\"9\",\"mdt\":\"600\",\"val\":0}", null, null);
        answer("{\"sdt\":\"1\",\"edt\":\"9\",\"val\":7}", null, null);
        assertEquals(List.of("4@500", "4@500", "2@500"), mShown);
    }
}
