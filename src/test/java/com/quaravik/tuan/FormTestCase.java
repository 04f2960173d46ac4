package com.quaravik.tuan;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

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

    /** Clicks the view and waits until the toast reads text (at once when nothing is sent). */
    protected static void clickToast(Activity a, int id, final String text) throws Exception {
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
    protected static void pickAddress(int province, int city, int area) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((ListView) d.findViewById(R.id.lv_province)).performItemClick(null, province, province);
        ((ListView) d.findViewById(R.id.lv_city)).performItemClick(null, city, city);
        ((ListView) d.findViewById(R.id.lv_area)).performItemClick(null, area, area);
        d.findViewById(R.id.tv_sure).performClick();
    }

    /** The seed or new account of the phone, as the server holds it now. */
    protected org.json.JSONObject user(String phone) throws Exception {
        org.json.JSONArray users = server.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (phone.equals(users.getJSONObject(i).optString("account"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }
}
