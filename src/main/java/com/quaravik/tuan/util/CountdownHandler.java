package com.quaravik.tuan.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Countdowns on the main thread, one per screen (activity class). A screen that is left and
 * opened again picks its running countdown up through contains().
 */
public class CountdownHandler {

    public interface CountdownHandlerCallBreak {
        void onCountdownStart();

        void onCountdownUpData(long msUntilFinished);

        void onCountdownEnd();
    }

    private static final long INTERVAL = 1000L;
    private static final Map<String, Countdown> running = new HashMap<>();

    private static class Countdown implements Runnable {
        final String screen;
        final long endTime;
        final Handler handler = new Handler(Looper.getMainLooper());
        CountdownHandlerCallBreak callBreak;

        Countdown(String screen, long millis, CountdownHandlerCallBreak callBreak) {
            this.screen = screen;
            this.endTime = SystemClock.uptimeMillis() + millis;
            this.callBreak = callBreak;
        }

        long left() {
            return endTime - SystemClock.uptimeMillis();
        }

        @Override
        public void run() {
            long left = left();
            if (left <= 0) {
                running.remove(screen);
                callBreak.onCountdownEnd();
            } else {
                callBreak.onCountdownUpData(left);
                handler.postDelayed(this, Math.min(INTERVAL, left));
            }
        }
    }

    /**
     * Starts a countdown of millis for this screen, replacing one already running for it:
     * onCountdownStart, then onCountdownUpData with the time left at once and every second, then
     * onCountdownEnd.
     */
    public static void start(Activity activity, long millis, CountdownHandlerCallBreak callBreak) {
        String screen = activity.getClass().getName();
        Countdown old = running.remove(screen);
        if (old != null) {
            old.handler.removeCallbacks(old);
        }
        Countdown countdown = new Countdown(screen, millis, callBreak);
        running.put(screen, countdown);
        callBreak.onCountdownStart();
        countdown.run();
    }

    /**
     * If a countdown is still running for this screen, the callback takes it over and is brought
     * up to date at once. Returns whether one was running.
     */
    public static boolean contains(Activity activity, CountdownHandlerCallBreak callBreak) {
        Countdown countdown = running.get(activity.getClass().getName());
        if (countdown == null) {
            return false;
        }
        countdown.callBreak = callBreak;
        callBreak.onCountdownStart();
        callBreak.onCountdownUpData(countdown.left());
        return true;
    }
}
