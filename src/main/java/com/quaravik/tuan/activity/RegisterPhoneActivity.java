/*
 * First registration step: sends a verification code to the phone, then creates the account from
 * the phone, code and password. sendCode checks the phone and, once the server accepts, starts a
 * 60-second countdown with CountdownHandler for this activity. The countdown callback greys out
 * and disables the send button until it ends. register checks the inputs in order; on success it
 * hands the returned token to RegChooseRoleActivity and closes.
 */
package com.quaravik.tuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.CountdownHandler;
import com.quaravik.tuan.util.ToastUtil;

import org.json.JSONObject;

/**
 * 注册第一步：手机号、验证码、密码。The server makes the account and answers its token, which
 * RegChooseRoleActivity takes as the "token" extra.
 */
public class RegisterPhoneActivity extends MyBaseActivity implements View.OnClickListener {
    private EditText editText_reg_phone;
    private EditText editText_reg_auth_code;
    private EditText editText_reg_input_pwd;
    private EditText editText_reg_confirm_pwd;
    /**
     * Disabled while a countdown runs; only onCountdownEnd enables it again.
     */
    private Button btn_send_code;

    @Override
    public int getBaseLayout() {
        return R.layout.act_register_phone;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("注册");
        addBackListener(this);
        btn_send_code = (Button) findViewById(R.id.btn_send_code);
        btn_send_code.setOnClickListener(this);
        findViewById(R.id.btn_reg_submit).setOnClickListener(this);
        editText_reg_phone = (EditText) findViewById(R.id.editText_reg_phone);
        editText_reg_auth_code = (EditText) findViewById(R.id.editText_reg_auth_code);
        editText_reg_input_pwd = (EditText) findViewById(R.id.editText_reg_input_pwd);
        editText_reg_confirm_pwd = (EditText) findViewById(R.id.editText_reg_confirm_pwd);
        showKeyboardNotDelay(editText_reg_phone);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.btn_send_code:
                sendCode();
                break;
            case R.id.btn_reg_submit:
                register();
                break;
        }
    }

    /**
     * 发送验证码，发送成功后开始60秒倒计时。
     */
    private void sendCode() {
        String phone = editText_reg_phone.getText().toString().trim();
        if (!AppUtils.isValidMobileInChina(phone)) {
            ToastUtil.showShortText("请输入正确的手机号码");
            return;
        }
        // The countdown starts only after the server accepts, so a failed send leaves the button
        // ready for another try.
        OKHttpUtils.sendCode(1, phone, new MyResultCallback<JSONObject>(this, "正在发送…") {
            @Override
            public void onResponse(JSONObject response) {
                // 60000 ms in total; the callback receives the milliseconds left.
                CountdownHandler.start(RegisterPhoneActivity.this, 60000l, countdownHandlerCallBreak);
                ToastUtil.showShortText("验证码发送成功");
                editText_reg_auth_code.requestFocus();
                showKeyboard(editText_reg_auth_code);
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
    }

    /**
     * Checks run in field order and stop at the first failure; the account is made only when all
     * pass.
     */
    private void register() {
        final String phone = editText_reg_phone.getText().toString().trim();
        if (!AppUtils.isValidMobileInChina(phone)) {
            ToastUtil.showShortText("请输入正确的手机号码");
            return;
        }
        String code = editText_reg_auth_code.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showShortText("验证码不能为空");
            return;
        }
        String pwd = editText_reg_input_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.showShortText("密码不能为空");
            return;
        }
        // The format check runs only on a non-empty password, so an empty one gets its own message
        // first.
        if (!AppUtils.checkPass(pwd)) {
            ToastUtil.showShortText("密码格式必须为6-16位的数字和字母组合");
            return;
        }
        String repeatPwd = editText_reg_confirm_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(repeatPwd)) {
            ToastUtil.showShortText("重复密码不能为空");
            return;
        }
        // Both values are compared after trimming, so spaces at the ends of either do not cause a
        // mismatch.
        if (!pwd.equals(repeatPwd)) {
            ToastUtil.showShortText("两次输入的密码不一致");
            return;
        }
        OKHttpUtils.register(phone, code, pwd, new MyResultCallback<JSONObject>(this, "正在注册…") {
            @Override
            public void onResponse(JSONObject response) {
                ToastUtil.showShortText("注册成功");
                Intent intent = new Intent(RegisterPhoneActivity.this, RegChooseRoleActivity.class);
                // optString gives an empty string, not null, when the answer has no token key.
                intent.putExtra("token", response.optString("token"));
                startActivity(intent);
                // Closing means back from the role screen does not return to this filled-in form.
                finish();
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
    }

    /**
     * The same instance is passed to start and to contains, so CountdownHandler can link a running
     * countdown back to this screen's button.
     */
    CountdownHandler.CountdownHandlerCallBreak countdownHandlerCallBreak = new CountdownHandler.CountdownHandlerCallBreak() {
        @Override
        public void onCountdownStart() {
            btn_send_code.setTextColor(getResources().getColor(R.color.white));
            btn_send_code.setBackgroundDrawable(getResources().getDrawable(R.drawable.send_code_wait));
            btn_send_code.setEnabled(false);
        }

        @Override
        public void onCountdownUpData(long leftTimes) {
            // The division drops the fraction: 59400 ms left shows 重新发送(59).
            btn_send_code.setText("重新发送(" + leftTimes / 1000 + ")");
            // Each tick also reapplies the waiting look and the disabled state, so the button is
            // right even when it sees only the ticks.
            btn_send_code.setTextColor(getResources().getColor(R.color.white));
            btn_send_code.setBackgroundDrawable(getResources().getDrawable(R.drawable.send_code_wait));
            btn_send_code.setEnabled(false);
        }

        @Override
        public void onCountdownEnd() {
            // Restores the label, colours and enabled state that the button had before the
            // countdown.
            btn_send_code.setText("获取验证码");
            btn_send_code.setTextColor(getResources().getColor(R.color.c_title));
            btn_send_code.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_get_code));
            btn_send_code.setEnabled(true);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A countdown still running for this screen keeps driving the send button after a return.
        CountdownHandler.contains(this, countdownHandlerCallBreak);
    }
}
