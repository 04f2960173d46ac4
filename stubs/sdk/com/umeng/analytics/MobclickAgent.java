// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent (the SDK is not served): calls are
// taken and nothing is sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void openActivityDurationTrack(boolean enable) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void onEvent(Context context, String eventId) {
    }
}
