package com.quaravik.tuan;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Form filling for the login, register and password tests. */
public abstract class FormTestCase extends ServerTestCase {

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view and waits until the toast reads text. */
    protected static void clickToast(Activity a, int id, String text) throws Exception {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types the phone, taps the send button and returns the code the server sent to it. */
    protected String sendCode(Activity a, int phoneId, String phone) throws Exception {
        type(a, phoneId, phone);
        clickToast(a, R.id.btn_send_code, "验证码发送成功");
        return server.codeFor(phone);
    }

    /** Picks province, city and area by position in the shown address picker and confirms. */
    protected static void pickAddress(int... positions) {
        Dialog d = ShadowDialog.getLatestDialog();
        int[] lists = {R.id.lv_province, R.id.lv_city, R.id.lv_area};
        for (int i = 0; i < 3; i++) {
            ((ListView) d.findViewById(lists[i])).performItemClick(null, positions[i], positions[i]);
        }
        d.findViewById(R.id.tv_sure).performClick();
    }

    /** The account of the phone as the server holds it now, or null. */
    protected JSONObject user(String phone) throws Exception {
        JSONArray users = server.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (phone.equals(users.getJSONObject(i).optString("account"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The account's values, joined by "|". */
    protected String fields(String phone, String... keys) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            out.append(i > 0 ? "|" : "").append(user(phone).opt(keys[i]));
        }
        return out.toString();
    }
}
