/*
 * Tests CountdownHandler and two input checks in AppUtils. The countdown tests share one plain
 * Activity as the screen. logTo() builds callbacks that write each event into the first or second
 * list. ShadowLooper moves the main looper's clock, so the ticks and the end run in order.
 */
package com.quaravik.tuan;

import android.app.Activity;
import android.app.ListActivity;

import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.CountdownHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class UtilRulesTest extends ServerTestCase {

    /**
     * The activity is only built, not created, which is enough to key a countdown to a screen.
     */
    private final Activity screen = Robolectric.buildActivity(Activity.class).get();
    private final List<String> first = new ArrayList<>();
    private final List<String> second = new ArrayList<>();

    /** A callback that writes "start", the milliseconds left, or "end" to the log. */
    private static CountdownHandler.CountdownHandlerCallBreak logTo(final List<String> log) {
        return new CountdownHandler.CountdownHandlerCallBreak() {
            @Override
            public void onCountdownStart() {
                log.add("start");
            }

            @Override
            public void onCountdownUpData(long msUntilFinished) {
                log.add(String.valueOf(msUntilFinished));
            }

            @Override
            public void onCountdownEnd() {
                log.add("end");
            }
        };
    }

    @Test
    public void startTicksEverySecondThenEndsAndANewStartReplacesIt() {
        // The first tick arrives at once with 5000 and the next after one second with 4000.
        CountdownHandler.start(screen, 5000, logTo(first));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // A second start() replaces the first, so the first log stops at 4000. The second logs
        // 2500, 1500, 500, then end once less than a second remains.
        CountdownHandler.start(screen, 2500, logTo(second));
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("start", "5000", "4000"), first);
        assertEquals(Arrays.asList("start", "2500", "1500", "500", "end"), second);
        // Once a countdown has ended, contains() finds nothing to hand over.
        assertFalse(CountdownHandler.contains(screen, logTo(second)));
    }

    @Test
    public void containsHandsTheRunningCountdownOverOnlyOnItsScreen() {
        CountdownHandler.start(screen, 3000, logTo(first));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // A screen of a different class does not take over the running countdown.
        assertFalse(CountdownHandler.contains(Robolectric.buildActivity(ListActivity.class).get(), logTo(second)));
        // A new plain Activity counts as the same screen. It takes the countdown over at its 2000
        // ms left, and the first callback gets nothing more.
        assertTrue(CountdownHandler.contains(Robolectric.buildActivity(Activity.class).get(), logTo(second)));
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("start", "3000", "2000"), first);
        assertEquals(Arrays.asList("start", "2000", "1000", "end"), second);
    }

    @Test
    public void passwordIsSixToSixteenLettersAndDigitsWithBoth() {
        for (String ok : new String[]{"abc123", "1a2b3c", "ABCdef1234567890"}) {
            assertTrue(ok, AppUtils.checkPass(ok));
        }
        // The bad passwords cover null, empty, 5 and 17 characters, letters only, digits only,
        // space, underscore, non-Latin letters and a trailing newline.
        for (String bad : new String[]{null, "", "abc12", "ABCdef12345678901", "abcdef", "123456", "abc 123",
                "abc_123", "密码abc123", "abc123\n"}) {
            assertFalse(bad, AppUtils.checkPass(bad));
        }
    }

    @Test
    public void mobileIsElevenDigitsFromOneThreeToOneNine() {
        for (String ok : new String[]{"13800000001", "15012345678", "19999999999"}) {
            assertTrue(ok, AppUtils.isValidMobileInChina(ok));
        }
        // The bad numbers cover a second digit of 2 or 0, 10 and 12 digits, a country prefix, a
        // leading space, a letter, a trailing newline and a full-width digit.
        for (String bad : new String[]{null, "", "12800000001", "10800000001", "1380000000", "138000000012",
                "+8613800000001", " 13800000001", "1380000000a", "13800000001\n", "２3800000001"}) {
            assertFalse(bad, AppUtils.isValidMobileInChina(bad));
        }
    }
}
