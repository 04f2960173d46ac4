package com.quaravik.tuan;

import android.app.Dialog;
import android.content.Intent;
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
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends FormTestCase {

    private LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void assertLoggedIn(String account) throws Exception {
        Intent next = nextActivity();
        assertEquals(FirstPageActivity.class.getName(), next.getComponent().getClassName());
        SPManager sp = SPManager.getInstance(app);
        assertEquals(account, sp.getLoginPhone());
        assertTrue(new DataBaseHelper(app).isExistWithPhone(account));
    }

    @Test
    public void passwordLoginStoresSessionAndOpensMainPage() throws Exception {
        LoginActivity a = login();
        type(a, R.id.editText_login_phone, "13800000001");
        type(a, R.id.editText_login_pwd, "abc123");
        clickToast(a, R.id.btn_login, "登录成功");
        assertLoggedIn("13800000001");
        SPManager sp = SPManager.getInstance(app);
        assertEquals(32, sp.getUserToken().length());
        assertEquals("杭州示例冷饮商行", sp.getCompanyName());
        assertEquals("2", sp.getUserType());
        assertEquals(server.url() + "files/head_1001.png", sp.getHeadImgUrl());
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginRefusalsShowToastOrDialog() throws Exception {
        LoginActivity a = login();
        clickToast(a, R.id.btn_login, "登陆号码不能为空");
        type(a, R.id.editText_login_phone, "  ");
        clickToast(a, R.id.btn_login, "登陆号码不能为空");
        type(a, R.id.editText_login_phone, "13800000001");
        clickToast(a, R.id.btn_login, "密码不能为空");
        type(a, R.id.editText_login_pwd, "abc124");
        clickToast(a, R.id.btn_login, "账号或密码错误");
        // The code mode empties the shared field, so the password is not sent as a code.
        a.findViewById(R.id.tv00).performClick();
        assertEquals("", text(a, R.id.editText_login_pwd));
        clickToast(a, R.id.btn_login, "验证码不能为空");
        type(a, R.id.editText_login_pwd, "000000");
        clickToast(a, R.id.btn_login, "验证码错误");
        a.findViewById(R.id.tv01).performClick();
        type(a, R.id.editText_login_phone, "13800000003");
        type(a, R.id.editText_login_pwd, "abc123");
        a.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SingleDialog);
        SingleDialog dialog = (SingleDialog) ShadowDialog.getLatestDialog();
        assertEquals("账号出现错误，请联系管理员", dialog.getMsgTextView().getText().toString());
        dialog.getLeftBtn("我知道了").performClick();
        assertFalse(dialog.isShowing());
        assertNull(SPManager.getInstance(app).getUserToken());
    }

    @Test
    public void codeLoginCountsDownAndLogsInWithTheSentCode() throws Exception {
        LoginActivity a = login();
        a.findViewById(R.id.tv00).performClick();
        type(a, R.id.editText_login_phone, "1380000000");
        clickToast(a, R.id.btn_send_code, "请输入正确的手机号码");
        String code = sendCode(a, R.id.editText_login_phone, "13800000002");
        Button send = (Button) a.findViewById(R.id.btn_send_code);
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().matches("重新发送\\((60|59)\\)"));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("获取验证码", send.getText().toString());
        assertTrue(send.isEnabled());
        type(a, R.id.editText_login_pwd, code);
        a.findViewById(R.id.btn_login).performClick();
        assertLoggedIn("13800000002");
        assertEquals("1", SPManager.getInstance(app).getUserType());
    }

    private static SendAuth.Resp answer(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    /** Stands the device's WeChat in as installed, so a tap asks WeChat and waits for its answer. */
    private static void installWeChat(LoginActivity a) throws Exception {
        Field field = LoginActivity.class.getDeclaredField("mWeixinAPI");
        field.setAccessible(true);
        field.set(a, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, method, args) -> true));
    }

    @Test
    public void weChatAnswerBindsPhoneThenLogsIn() throws Exception {
        LoginActivity a = login();
        clickToast(a, R.id.layout, "请下载安装微信");
        assertNull(AppUtils.mWxRespListener);
        installWeChat(a);
        a.findViewById(R.id.layout).performClick();
        AppUtils.mWxRespListener.onResp(answer(BaseResp.ErrCode.ERR_OK, "c1"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof WxBindDialog);
        WxBindDialog bind = (WxBindDialog) ShadowDialog.getLatestDialog();
        assertNull(AppUtils.mWxRespListener);
        type(bind, R.id.et_phone, "13800000001");
        bind.findViewById(R.id.btn_send_code).performClick();
        waitFor(() -> server.codeFor("13800000001") != null);
        type(bind, R.id.et_code, server.codeFor("13800000001"));
        bind.getRightBtn().performClick();
        // After the bind the app asks WeChat again; the same WeChat user now logs in.
        waitFor(() -> AppUtils.mWxRespListener != null);
        assertFalse(bind.isShowing());
        assertEquals("wx_c1", user("13800000001").getString("openid"));
        AppUtils.mWxRespListener.onResp(answer(BaseResp.ErrCode.ERR_OK, "c1"));
        assertLoggedIn("wxLogin");
        assertEquals("王经销", SPManager.getInstance(app).getUserName());
    }

    @Test
    public void weChatRefusalsOnlyToast() throws Exception {
        LoginActivity a = login();
        installWeChat(a);
        String[][] cases = {{"-2", "c2", "微信登录被取消"}, {"-4", "c2", "微信登录被拒绝"}, {"0", "", "微信登录发送未知错误"},
                {"-1", "c2", "微信登录发送未知错误"}};
        for (String[] c : cases) {
            a.findViewById(R.id.layout).performClick();
            AppUtils.mWxRespListener.onResp(answer(Integer.parseInt(c[0]), c[1]));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertNull(AppUtils.mWxRespListener);
        }
        settle(300);
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    @Test
    public void chosenServerBecomesHostAndIsKept() throws Exception {
        LoginActivity a = login();
        a.findViewById(R.id.tv03).performClick();
        ServerChocieDialog dialog = (ServerChocieDialog) ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_custom)).isChecked());
        assertEquals(server.url(), ((TextView) dialog.findViewById(R.id.et_server_url)).getText().toString());
        ShopServer other = ShopServer.start(0);
        try {
            type(dialog, R.id.et_server_url, other.url().substring(7));
            dialog.getRightBtn().performClick();
            assertEquals("请输入正确的服务器地址", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            String url = other.url().substring(0, other.url().length() - 1);
            type(dialog, R.id.et_server_url, "  " + url);
            dialog.getRightBtn().performClick();
            assertFalse(dialog.isShowing());
            assertEquals(other.url(), OKHttpUtils.getHost());
            // The next login goes to the chosen server: its code is the one that logs in.
            a.findViewById(R.id.tv00).performClick();
            type(a, R.id.editText_login_phone, "13800000001");
            a.findViewById(R.id.btn_send_code).performClick();
            waitFor(() -> other.codeFor("13800000001") != null);
            assertNull(server.codeFor("13800000001"));
            a.findViewById(R.id.tv03).performClick();
            dialog = (ServerChocieDialog) ShadowDialog.getLatestDialog();
            assertEquals(other.url(), ((TextView) dialog.findViewById(R.id.et_server_url)).getText().toString());
            ((RadioButton) dialog.findViewById(R.id.rb_default)).setChecked(true);
            dialog.getRightBtn().performClick();
            assertEquals(BuildConfig.SERVER_URL, OKHttpUtils.getHost());
        } finally {
            other.stop();
        }
    }
}
