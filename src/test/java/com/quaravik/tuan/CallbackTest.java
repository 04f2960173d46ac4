/*
 * Checks how MyResultCallback routes a login reply. Success goes to onResponse, a refused login
 * goes to onFail with the server's status and message, and a failed connection goes to onFail with
 * -1. A loading dialog with the given hint shows while the request runs and is gone by the time a
 * result is recorded. Heard records each outcome and asserts that it arrived on the main thread.
 */
package com.quaravik.tuan;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import static org.junit.Assert.*;

public class CallbackTest extends ServerTestCase {

    /** What the callback heard, on the main thread: "ok" or "status msg", and the data. */
    private static class Heard extends MyResultCallback<JSONObject> {
        String result;
        JSONObject data;

        Heard() {
            // Starts a bare Activity to host the loading dialog with this hint.
            super(start(Activity.class, null), "正在登录…");
        }

        @Override
        public void onResponse(JSONObject response) {
            heard("ok", response);
        }

        @Override
        public void onFail(JSONObject response, int status, String msg) {
            heard(status + " " + msg, response);
        }

        private void heard(String result, JSONObject data) {
            // Fails if any callback runs off the main looper.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            this.result = result;
            this.data = data;
        }
    }

    /** Logs the dealer in; returns what the callback heard once the loading dialog is gone. */
    private Heard login(String password) throws Exception {
        Heard heard = new Heard();
        OKHttpUtils.login("13800000001", password, heard);
        // The dialog is already showing when login returns, before any reply.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> heard.result != null);
        // The dialog has been dismissed by the time a result is recorded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return heard;
    }

    @Test
    public void successGoesToOnResponseAndRefusalToOnFail() throws Exception {
        Heard heard = login("abc123");
        assertEquals("ok", heard.result);
        assertEquals("王经销", heard.data.getJSONObject("user_info").getString("name"));
        assertEquals("正在登录…", text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_hint)));
        heard = login("abc124");
        assertEquals("3001 账号或密码错误", heard.result);
        // onFail receives no data when the login is refused.
        assertNull(heard.data);
    }

    @Test
    public void networkFailureGoesToOnFailWithMinusOne() throws Exception {
        // Binding port 0 and then closing the socket leaves a local port with nothing listening,
        // so the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Points the client at that port through the stored server address.
        app.getSharedPreferences(OKHttpUtils.SERVER_PREFS, Context.MODE_PRIVATE).edit()
                .putString(OKHttpUtils.SERVER_KEY, "http://127.0.0.1:" + closed.getLocalPort()).commit();
        assertEquals("-1 网络连接失败，请检查网络", login("abc123").result);
    }
}
