/*
 * Exercises the login screen against the test server. It covers password login, refusals shown as
 * toasts or a dialog, SMS-code login with its 60-second resend countdown, WeChat login with phone
 * binding, and choosing the server host. A fresh LoginActivity is started before each test.
 * assertLoggedIn is the shared end check: the main page opened, the account was stored in
 * preferences and the local database, and the login screen finished. The WeChat test replaces the
 * activity's private WeChat API with a proxy and answers through AppUtils.mWxRespListener, which
 * each answer must clear.
 */
package com.quaravik.tuan;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quaravik.tuan.activity.FirstPageActivity;
import com.quaravik.tuan.activity.LoginActivity;
import com.quaravik.tuan.dialog.ServerChocieDialog;
import com.quaravik.tuan.dialog.SingleDialog;
import com.quaravik.tuan.dialog.WxBindDialog;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.DataBaseHelper;
import com.quaravik.tuan.util.SPManager;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class LoginTest extends ServerTestCase {

    private LoginActivity a;

    @Before
    public void open() {
        a = start(LoginActivity.class, null);
    }

    /**
     * next is checked first, so the main page must be the next started activity, not merely some
     * later one.
     */
    private void assertLoggedIn(String account) throws Exception {
        next(FirstPageActivity.class);
        assertEquals(account, SPManager.getInstance(app).getLoginPhone());
        assertTrue(new DataBaseHelper(app).isExistWithPhone(account));
        assertTrue(a.isFinishing());
    }

    @Test
    public void passwordLoginStoresSessionAndOpensMainPage() throws Exception {
        type(a, R.id.editText_login_phone, "13800000001");
        type(a, R.id.editText_login_pwd, "abc123");
        clickToast(a.findViewById(R.id.btn_login), "登录成功");
        assertLoggedIn("13800000001");
        SPManager sp = SPManager.getInstance(app);
        assertTrue(sp.getUserToken().length() > 0);
        // The session keeps the company name and user type the server sent; the dealer account
        // comes back as type 2.
        assertEquals("杭州示例冷饮商行|2", sp.getCompanyName() + "|" + sp.getUserType());
    }

    @Test
    public void refusalsShowToastOrDialog() throws Exception {
        // A phone made only of spaces is treated as empty.
        type(a, R.id.editText_login_phone, "  ");
        clickToast(a.findViewById(R.id.btn_login), "登陆号码不能为空");
        type(a, R.id.editText_login_phone, "13800000001");
        clickToast(a.findViewById(R.id.btn_login), "密码不能为空");
        type(a, R.id.editText_login_pwd, "abc124");
        // A wrong password ends in a toast, while the account on the next lines is refused with a
        // dialog.
        clickToast(a.findViewById(R.id.btn_login), "账号或密码错误");
        type(a, R.id.editText_login_phone, "13800000003");
        type(a, R.id.editText_login_pwd, "abc123");
        // Performed directly rather than through clickToast, because this refusal arrives as a
        // SingleDialog.
        a.findViewById(R.id.btn_login).performClick();
        SingleDialog dialog = waitDialog(SingleDialog.class);
        assertEquals("账号出现错误，请联系管理员", text(dialog.getMsgTextView()));
        dialog.getLeftBtn("我知道了").performClick();
        assertFalse(dialog.isShowing());
        // No refusal stores a token.
        assertNull(SPManager.getInstance(app).getUserToken());
    }

    @Test
    public void codeLoginCountsDownAndLogsInWithTheSentCode() throws Exception {
        a.findViewById(R.id.tv00).performClick();
        a.findViewById(R.id.tv01).performClick();
        // After these two taps the forgot-password link is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.textView_forget_pwd).getVisibility());
        type(a, R.id.editText_login_pwd, "abc123");
        a.findViewById(R.id.tv00).performClick();
        // Ten digits, one short of a mobile number, so sending a code is refused.
        type(a, R.id.editText_login_phone, "1380000000");
        clickToast(a.findViewById(R.id.btn_send_code), "请输入正确的手机号码");
        // The code mode empties the field the password was typed in.
        clickToast(a.findViewById(R.id.btn_login), "验证码不能为空");
        String code = sendCode(a, R.id.editText_login_phone, "13800000002");
        Button send = (Button) a.findViewById(R.id.btn_send_code);
        assertFalse(send.isEnabled());
        // The label may read 60 or 59, depending on whether the first tick has already run.
        assertTrue(text(send).matches("重新发送\\((60|59)\\)"));
        // Advancing the main looper by 60 seconds runs the whole countdown, which re-enables the
        // button and restores its label.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(send.isEnabled());
        assertEquals("获取验证码", text(send));
        // The received code goes into the same field that takes the password in password mode.
        type(a, R.id.editText_login_pwd, code);
        a.findViewById(R.id.btn_login).performClick();
        assertLoggedIn("13800000002");
    }

    /** Stands WeChat in as installed, so a tap on its entry asks WeChat for an answer. */
    private void installWeChat() throws Exception {
        // The field is private, so it is set by reflection. The proxy returns true for every call,
        // so checks made through the API pass.
        Field field = LoginActivity.class.getDeclaredField("mWeixinAPI");
        field.setAccessible(true);
        field.set(a, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, method, args) -> true));
    }

    /**
     * Delivers one WeChat auth response to the listener registered by the last tap, then asserts
     * the listener was cleared, so each tap is answered once.
     */
    private static void answer(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        AppUtils.mWxRespListener.onResp(resp);
        assertNull(AppUtils.mWxRespListener);
    }

    @Test
    public void weChatAnswerBindsPhoneThenLogsIn() throws Exception {
        // Before installWeChat a tap only toasts and registers no listener.
        clickToast(a.findViewById(R.id.layout), "请下载安装微信");
        assertNull(AppUtils.mWxRespListener);
        installWeChat();
        a.findViewById(R.id.layout).performClick();
        // An answer with errCode -2 gives the cancel toast checked on the next line.
        answer(-2, "");
        assertEquals("微信登录被取消", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.layout).performClick();
        answer(0, "c1");
        // An accepted answer for a WeChat account that has no phone bound opens the bind dialog.
        WxBindDialog bind = waitDialog(WxBindDialog.class);
        ((TextView) bind.findViewById(R.id.et_phone)).setText("13800000001");
        bind.findViewById(R.id.btn_send_code).performClick();
        // The code is sent asynchronously, so the test polls until the server has recorded one for
        // this phone.
        waitFor(() -> server.codeFor("13800000001") != null);
        ((TextView) bind.findViewById(R.id.et_code)).setText(server.codeFor("13800000001"));
        bind.getRightBtn().performClick();
        // After the bind the app asks WeChat again; the same WeChat user now logs in.
        waitFor(() -> AppUtils.mWxRespListener != null);
        assertFalse(bind.isShowing());
        // The server links the phone to the openid it derives from the answer code c1.
        assertEquals("wx_c1", user("13800000001").getString("openid"));
        answer(0, "c1");
        // After a WeChat login the stored login account is "wxLogin", not the bound phone number.
        assertLoggedIn("wxLogin");
        assertEquals("王经销", SPManager.getInstance(app).getUserName());
    }

    @Test
    public void chosenServerBecomesHostAndIsKept() throws Exception {
        // tv03 opens the server-choice dialog, which starts on the custom option showing the
        // current host.
        a.findViewById(R.id.tv03).performClick();
        ServerChocieDialog dialog = (ServerChocieDialog) ShadowDialog.getLatestDialog();
        TextView url = (TextView) dialog.findViewById(R.id.et_server_url);
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_custom)).isChecked());
        assertEquals(server.url(), text(url));
        // The URL has a leading space and no trailing slash; the check below expects it trimmed
        // and ending in "/".
        url.setText(" " + server.url() + "v2");
        dialog.getRightBtn().performClick();
        assertFalse(dialog.isShowing());
        assertEquals(server.url() + "v2/", OKHttpUtils.getHost());
        // Reopening the dialog shows the saved host, so the choice persists past the dialog.
        a.findViewById(R.id.tv03).performClick();
        dialog = (ServerChocieDialog) ShadowDialog.getLatestDialog();
        assertEquals(server.url() + "v2/", text(dialog.findViewById(R.id.et_server_url)));
    }
}
