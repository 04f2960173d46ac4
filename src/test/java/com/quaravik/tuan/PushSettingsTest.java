/*
 * Checks PushSetttingActivity's three switches: their starting state comes from the intent's
 * extras, and the state is sent to the server when the screen pauses. The screen's state is
 * compared as the tags of btn1, btn2 and btn3 in order, and the server's as push_set's activity,
 * order and coupon in order.
 */
package com.quaravik.tuan;

import android.content.Intent;

import com.quaravik.tuan.activity.PushSetttingActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

public class PushSettingsTest extends ServerTestCase {

    /** The three switches' tags, "1" for on. */
    private static String switches(PushSetttingActivity screen) {
        // The leading "" forces string joining of the Object tags; a missing tag shows as "null".
        return "" + screen.findViewById(R.id.btn1).getTag() + screen.findViewById(R.id.btn2).getTag()
                + screen.findViewById(R.id.btn3).getTag();
    }

    /** The switches the server holds, in the same form. */
    private String held() throws Exception {
        // With one key, fields returns that value alone, here the push_set JSON text, and the
        // separator is never used.
        JSONObject set = new JSONObject(fields(DEALER, " ", "push_set"));
        return "" + set.getInt("activity") + set.getInt("order") + set.getInt("coupon");
    }

    @Test
    public void switchesStartFromExtrasAndChangesAreSentOnPause() throws Exception {
        signInDealer();
        ActivityController<PushSetttingActivity> controller = Robolectric.buildActivity(PushSetttingActivity.class,
                new Intent().putExtra("order", 0).putExtra("coupon", 0)).setup();
        PushSetttingActivity screen = controller.get();
        // There is no activity extra, so btn1 starts on, while the order and coupon extras of 0
        // start btn2 and btn3 off.
        assertEquals("100", switches(screen));
        controller.pause();
        // A fixed 300 ms of real time for the request to answer; there is no condition, so a
        // slower answer fails the next assertion.
        settle(300);
        assertEquals("110", held());

        controller.resume();
        // Tapping view1 and view3 flips btn1 off and btn3 on.
        screen.findViewById(R.id.view1).performClick();
        screen.findViewById(R.id.view3).performClick();
        assertEquals("001", switches(screen));
        controller.pause();
        // This time the test waits, for up to 10 s, until the server holds the new state.
        waitFor(() -> "001".equals(held()));
    }
}
