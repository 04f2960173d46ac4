/*
 * Lets a user reset a password with a phone number, an SMS code and a new password typed twice, or
 * change it when the launching intent carries fromIndex 1. The send button checks the phone format
 * and asks the server for a code. On success it hands a 60-second countdown to CountdownHandler,
 * whose callback keeps the button disabled and shows the seconds left until the countdown ends.
 * Submission checks the fields in order and then calls the server. On success a dialog opens whose
 * button either closes this screen or, in change-password mode, logs the user out.
 */
package com.quaravik.tuan.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppManager;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.CountdownHandler;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ShoppingManager;
import com.quaravik.tuan.util.ToastUtil;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import org.json.JSONObject;

public class ForgetPwdActivity extends MyBaseActivity implements View.OnClickListener{
    private EditText editText_forget_phone;
    private EditText editText_forget_auth_code;
    private EditText editText_forget_input_pwd;
    private EditText editText_forget_confirm_pwd;
    private Button btn_send_code;
    private Button btn_forget_submit;

    /**
     * Kept as a field so the dialog's own button listener can dismiss it.
     */
    private AlertDialog mDialog;
    /**
     * Read once from the launching intent: 1 selects the change-password title and logout after
     * success, while any other value, including a missing extra (default 0), selects
     * forgot-password behaviour.
     */
    private int fromIndex;
    @Override
    public int getBaseLayout() {
        return R.layout.activity_forget_pwd;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        addBackListener(this);
        Intent intent=getIntent();
        fromIndex=intent.getIntExtra("fromIndex",0);
        if(1==fromIndex){
            setTitle("修改密码");
        }else{
            setTitle("忘记密码");
        }

        btn_send_code=(Button) findViewById(R.id.btn_send_code);
        btn_send_code.setOnClickListener(this);
        btn_forget_submit=(Button) findViewById(R.id.btn_forget_submit);
        btn_forget_submit.setOnClickListener(this);
        editText_forget_phone=(EditText) findViewById(R.id.editText_forget_phone);
        editText_forget_auth_code=(EditText) findViewById(R.id.editText_forget_auth_code);
        editText_forget_input_pwd=(EditText) findViewById(R.id.editText_forget_input_pwd);
        editText_forget_confirm_pwd=(EditText) findViewById(R.id.editText_forget_confirm_pwd);
        showKeyboardNotDelay(editText_forget_phone);
    }

    @Override
    public void onClick(View v) {
        // Routes the back view and both buttons; clicks from any other view id are ignored.
        switch (v.getId()) {
            case  R.id.left:
                finish();
                break;
            case R.id.btn_send_code:
                sendCode();
                break;
            case R.id.btn_forget_submit:
                forgetCommit();
                break;
        }

    }
    /**
     *
     * 发送验证码：当输入手机号码后向手机发送验证码。
     * 发送成功后开始倒计时。
     */
    public void sendCode(){
        String phone=editText_forget_phone.getText().toString().trim();
        // A code request goes out only when AppUtils accepts the trimmed number; otherwise nothing
        // is sent and no countdown starts.
        if(AppUtils.isValidMobileInChina(phone)){
            OKHttpUtils.sendCode(1, phone,new MyResultCallback<JSONObject>(this,"正在发送…") {
                @Override
                public void onResponse(JSONObject response) {
                    // The countdown starts only after the server reports success, so a failed
                    // request leaves the button enabled for another try.
                    CountdownHandler.start(ForgetPwdActivity.this, 60000l, countdownHandlerCallBreak);
                    ToastUtil.showShortText("验证码发送成功");
                }

                @Override
                public void onFail(JSONObject response, int code, String desc) {
                    ToastUtil.showShortText(desc);
                }
            });
        }else{
            ToastUtil.showShortText("请输入正确的手机号码");
        }
    }



    /**
     *
     忘记密码
     1.参数
     手机号 验证码  新密码 重复新密码
     2.校验通过后提交，成功时弹出提示框，失败时提示错误原因。

     */
    public void forgetCommit(){
        // Checks run in field order and return at the first failure, so each tap shows at most one
        // toast; here the phone is only tested for emptiness, not for format.
        final String phone=editText_forget_phone.getText().toString().trim();
        if(TextUtils.isEmpty(phone)){
            ToastUtil.showShortText("手机号码不能为空");
            return;
        }
        final String verify=editText_forget_auth_code.getText().toString().trim();
        if(TextUtils.isEmpty(verify)){
            ToastUtil.showShortText("验证码不能为空");
            return;
        }
        final String  newPwd=editText_forget_input_pwd.getText().toString().trim();
        if(TextUtils.isEmpty(newPwd)){
            ToastUtil.showShortText("新密码不能为空");
            return;
        }
        // The format rule lives in AppUtils.checkPass; the toast text describes it as 6-16 letters
        // and digits.
        if(!AppUtils.checkPass(newPwd)){
            ToastUtil.showShortText("密码格式必须为6-16位的数字和字母组合");
            return;
        }
        String  repeatPwd=editText_forget_confirm_pwd.getText().toString().trim();
        if(TextUtils.isEmpty(repeatPwd)){
            ToastUtil.showShortText("重复密码不能为空");
            return;
        }
        // Both values were trimmed, so spaces at either end of either box never cause a mismatch.
        if(!newPwd.equals(repeatPwd)){
            ToastUtil.showShortText("两次输入的密码不一致");
            return;
        }
        // Only the new password is sent; the repeated copy serves just the local match check.
        OKHttpUtils.updatePassword(phone, verify, newPwd,new MyResultCallback<JSONObject>(this,"正在提交…") {
            @Override
            public void onResponse(JSONObject response) {
                showDialog();
            }

            @Override
            public void onFail(JSONObject response, int code, String desc) {
                ToastUtil.showShortText(desc);
            }
        });
    }



    //弹出dialog样式
    public void showDialog(){
        mDialog = new AlertDialog.Builder(this).create();
        mDialog.setCanceledOnTouchOutside(true);
        View view=LayoutInflater.from(this).inflate(R.layout.dialog_change_contact_pwd, null);
        // show() comes before setContentView because an AlertDialog builds its own layout when
        // first shown, which would replace a view set earlier.
        mDialog.show();
        mDialog.setContentView(view);
        mDialog.getWindow().setGravity(Gravity.CENTER);
        // Width is the display width minus 100 pixels, e.g. 980 px on a 1080-px-wide screen;
        // height follows the content.
        mDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() - 100, LayoutParams.WRAP_CONTENT);
        Button I_know=(Button) view.findViewById(R.id.I_know);
        I_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                // In change-password mode the session is ended so the user signs in again;
                // otherwise the screen just closes.
                if(fromIndex ==1){
                    logout();
                }else{
                    finish();
                }
            }
        });
    }


    /**
     * Shared by sendCode and onResume; each callback sets text colour, background and enabled
     * state together, so the button's look is fully defined whichever state it came from.
     */
    CountdownHandler.CountdownHandlerCallBreak countdownHandlerCallBreak =new CountdownHandler.CountdownHandlerCallBreak() {
        @Override
        public void onCountdownStart() {
            btn_send_code.setTextColor(getResources().getColor(R.color.white));
            btn_send_code.setBackgroundDrawable(getResources().getDrawable(R.drawable.send_code_wait));
            btn_send_code.setEnabled(false);
        }
        @Override
        public void onCountdownUpData(long leftTimes) {
            // Remaining milliseconds become whole seconds by integer division, e.g. 45999 ms shows
            // 重新发送(45).
            btn_send_code.setText("重新发送("+leftTimes/1000+")");
            btn_send_code.setTextColor(getResources().getColor(R.color.white));
            btn_send_code.setBackgroundDrawable(getResources().getDrawable(R.drawable.send_code_wait));
            btn_send_code.setEnabled(false);
        }
        @Override
        public void onCountdownEnd() {
            btn_send_code.setText("发送验证码");
            btn_send_code.setTextColor(getResources().getColor(R.color.c_title));
            btn_send_code.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_get_code));
            btn_send_code.setEnabled(true);
        }
    };

    private void logout(){

        // The login screen is launched first, then the push alias, stored login state, open
        // activities and cart are cleared.
        Intent intent=new Intent(this, LoginActivity.class);
        startActivity(intent);

        PushAgent mPushAgent = PushAgent.getInstance(this);
        // The phone is read from SPManager before userLogout runs; the alias and its type match
        // what LanuchActivity registers at startup, and the result callback is ignored.
        mPushAgent.deleteAlias(SPManager.getInstance(this).getLoginPhone(), "BTEG_ACCOUNT", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String msg) {

            }
        });
        //退出登陆 方法
        SPManager.getInstance(this).userLogout();
        AppManager.getAppManager().finishAllActivity();
        //清空购物车
        ShoppingManager.getInstance(this).clearGouwuChe();
        finish();
    }
    @Override
    public void onResume() {
        super.onResume();
        // On each resume this activity and its button callback are passed to
        // CountdownHandler.contains, tying the countdown display to this screen again.
        CountdownHandler.contains(this, countdownHandlerCallBreak);
    }

}
