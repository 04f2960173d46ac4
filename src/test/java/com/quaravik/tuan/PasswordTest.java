/*
 * Tests ForgetPwdActivity in its two modes, chosen by fromIndex. Mode 0 is titled "忘记密码" and only
 * closes after a reset; mode 1 is titled "修改密码" and then sends the user to login with the token
 * cleared. change() runs the whole successful flow. The second test walks the submit checks one
 * field at a time until only the server's code check fails.
 */
package com.quaravik.tuan;

import android.app.Dialog;
import android.content.Intent;

import com.quaravik.tuan.activity.ForgetPwdActivity;
import com.quaravik.tuan.activity.LoginActivity;
import com.quaravik.tuan.util.SPManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PasswordTest extends ServerTestCase {

    private ForgetPwdActivity open(int fromIndex) {
        Intent intent = new Intent(app, ForgetPwdActivity.class).putExtra("fromIndex", fromIndex);
        return start(ForgetPwdActivity.class, intent);
    }

    /** Sets a new password with the code the server sent, then taps the dialog's button. */
    private void change(ForgetPwdActivity a, String phone, String password) throws Exception {
        // sendCode returns the code the server sent to phone, and it is typed into the code field.
        type(a, R.id.editText_forget_auth_code, sendCode(a, R.id.editText_forget_phone, phone));
        type(a, R.id.editText_forget_input_pwd, password);
        // A trailing space on the confirmation still counts as matching the new password.
        type(a, R.id.editText_forget_confirm_pwd, password + " ");
        a.findViewById(R.id.btn_forget_submit).performClick();
        // The result dialog appears only after the server answers, so the test polls until the
        // latest dialog holds the I_know button.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.I_know) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.I_know).performClick();
        assertFalse(dialog.isShowing());
        // The server now stores the new password, and the page has finished.
        assertEquals(password, user(phone).getString("password"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void newPasswordIsSetThenForgotClosesAndChangeLogsOut() throws Exception {
        ForgetPwdActivity a = open(0);
        assertEquals("忘记密码", text(a.findViewById(R.id.title)));
        change(a, "13800000002", "xyz789");
        // Forgot mode starts no other screen after a reset.
        assertNull(shadowOf(app).getNextStartedActivity());
        signInDealer();
        a = open(1);
        assertEquals("修改密码", text(a.findViewById(R.id.title)));
        change(a, "13800000001", "Qwe12345");
        next(LoginActivity.class);
        assertNull(SPManager.getInstance(app).getUserToken());
    }

    @Test
    public void checksRunInFieldOrderThenTheServerCode() throws Exception {
        ForgetPwdActivity a = open(0);
        // Sending a code with an empty phone gives the phone-format toast.
        clickToast(a.findViewById(R.id.btn_send_code), "请输入正确的手机号码");
        clickToast(a.findViewById(R.id.btn_forget_submit), "手机号码不能为空");
        type(a, R.id.editText_forget_phone, "13800000001");
        clickToast(a.findViewById(R.id.btn_forget_submit), "验证码不能为空");
        type(a, R.id.editText_forget_auth_code, "000000");
        clickToast(a.findViewById(R.id.btn_forget_submit), "新密码不能为空");
        type(a, R.id.editText_forget_input_pwd, "123456");
        // "123456" has digits only, so it fails the rule of 6 to 16 letters and digits.
        clickToast(a.findViewById(R.id.btn_forget_submit), "密码格式必须为6-16位的数字和字母组合");
        type(a, R.id.editText_forget_input_pwd, "xyz789");
        clickToast(a.findViewById(R.id.btn_forget_submit), "重复密码不能为空");
        type(a, R.id.editText_forget_confirm_pwd, "xyz788");
        clickToast(a.findViewById(R.id.btn_forget_submit), "两次输入的密码不一致");
        type(a, R.id.editText_forget_confirm_pwd, "xyz789");
        // Every local check passes; "000000" is not the code the server sent, so the server
        // refuses it, the password stays and the page stays open.
        clickToast(a.findViewById(R.id.btn_forget_submit), "验证码错误");
        assertEquals("abc123", user("13800000001").getString("password"));
        assertFalse(a.isFinishing());
    }
}
