/*
 * Adds another account to the device's saved account list. It checks the typed phone and password,
 * rejects a phone already in the local database, logs in, then fetches user info with the returned
 * token. On an accepted check status it saves login, address and check state to SPManager, stores
 * the account in the database, binds the push alias, and returns name, phone and token to the
 * caller with RESULT_OK. Repeated login failures switch from a toast to a forgot-password prompt,
 * and the count is reset each time the screen resumes.
 */
package com.quaravik.tuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.dialog.CustomDialog;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.DataBaseHelper;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ToastUtil;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import org.json.JSONObject;

public class AccountAddActivity extends MyBaseActivity implements View.OnClickListener{
    private TextView phoneTV,PassWordTV;
    @Override
    public int getBaseLayout() {
        return R.layout.activity_add_account;
    }
    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("添加账号");
        phoneTV = (TextView)findViewById(R.id.text1);
        PassWordTV = (TextView)findViewById(R.id.text2);
        findViewById(R.id.btn).setOnClickListener(this);
        addBackListener(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        //初始化密码输入次数
        passLoginFailTimes=0;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.btn:
                addNewUser();
                break;
        }
    }
    /**
     * Checks run in order: empty phone, empty password, then a local duplicate, so no network call
     * is made for an account that is already saved.
     */
    private void addNewUser(){
        final String phone=phoneTV.getText().toString();
        if(TextUtils.isEmpty(phone)){
            ToastUtil.showShortText("用户名不能为空");
            return;
        }
        final String pass=PassWordTV.getText().toString();
        if(TextUtils.isEmpty(pass)){
            ToastUtil.showShortText("密码不能为空");
            return;
        }
        DataBaseHelper dbHelper=new DataBaseHelper(this);
        if(dbHelper.isExistWithPhone(phone)){
            ToastUtil.showShortText("该用户已被添加");
            return;
        }
        OKHttpUtils.login(phone,pass, new MyResultCallback<JSONObject>(this,"正在登陆…") {
            @Override
            public void onFail(JSONObject response, int status, String msg) {
                // Failures one to three show the server message and raise the count to 3. From the
                // fourth failure on, the count stays above 2, so each further failure shows the
                // forgot-password dialog until onResume sets it back to 0.
                if(passLoginFailTimes>2){
                    loginFailDialog();
                }else{
                    passLoginFailTimes++;
                    ToastUtil.showShortText(msg);
                }
            }
            @Override
            public void onResponse(JSONObject response) {
                final String uid = response.optString("uid");
                int store = response.optInt("store");
                // A store value of 2 sends the user to fill in shop details with only the uid; no
                // token is saved and this screen stays open.
                if (2 == store) {
                    ToastUtil.showShortText("去补充店铺信息");
                    Intent intent = new Intent(AccountAddActivity.this, RegisterMsgActivity.class);
                    intent.putExtra("userId", uid);
                    startActivity(intent);
                } else {
                    final String token = response.optString("token");
                    final String name = response.optString("name");
                    getUserInfo(uid,token,name,phone,pass);
                }
            }
        });
    }
    private int passLoginFailTimes=0;//记录密码登录失败次数（超过2次提示找回密码）
    /**
     * Both buttons dismiss the dialog; the right one also opens ForgetPwdActivity.
     */
    private void loginFailDialog(){
        final CustomDialog dialog=new CustomDialog(this);
        dialog.getMsgTextView().setText("您是否忘记了密码？");
        dialog.show();
        dialog.getLeftBtn("取消").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getRightBtn("忘记密码").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(AccountAddActivity.this,ForgetPwdActivity.class));
            }
        });
    }

    /**
     * 得到用户信息（含默认地址）
     */
    public void getUserInfo(final String uid, final String token, final String name, final String phone, final String pass) {
        // Called after a successful login with the token that login returned. Login data is saved
        // only when the check status is neither check_fail nor check_black.
        OKHttpUtils.userinfo(token, 0, new MyResultCallback<JSONObject>(this, "获取用户信息") {
            @Override
            public void onFail(JSONObject response, int status, String msg) {
                // A failed info request only shows the message; nothing is saved, so the account
                // is not added.
                ToastUtil.showShortText(msg);
            }

            @Override
            public void onResponse(JSONObject result) {
                String check_status = result.optString("check_status");
                if ("check_fail".equals(check_status)) {
                    ToastUtil.showShortText("该账号审核不通过");
                } else if ("check_black".equals(check_status)) {
                    //拉黑的用户
                    ToastUtil.showShortText("您已被加入黑名单");
                } else {
                    ToastUtil.showShortText("登陆成功");
                    // The default address is saved only when present; otherwise the value already
                    // in SPManager is left as it is.
                    SPManager spManager=SPManager.getInstance(AccountAddActivity.this);
                    JSONObject jsonObject = result.optJSONObject("address_default");
                    if (jsonObject != null) {
                        spManager.saveAddressInfo(jsonObject.toString());
                    }
                    spManager.saveUserCheckPass(check_status);
                    spManager.saveLoginData(token, name, phone);
                    //要添加数据库信息
                    DataBaseHelper dbHelper=new DataBaseHelper(AccountAddActivity.this);
                    dbHelper.addNewIfExcite(phone,token,name,true);
                    PushAgent mPushAgent = PushAgent.getInstance(AccountAddActivity.this);
                    // Binds the push alias to the phone number; the callback ignores the result,
                    // so a failed binding goes unnoticed.
                    mPushAgent.setAlias(phone, "BTEG_ACCOUNT",new UTrack.ICallBack(){
                        @Override
                        public void onMessage(boolean isSuccess, String message) {

                        }
                    });
                    // The launching Intent is reused to carry name, phone and token back;
                    // AccountManageActivity reads these under request code 123.
                    Intent intent=getIntent();
                    intent.putExtra("name",name);
                    intent.putExtra("phone",phone);
                    intent.putExtra("token",token);
                    setResult(RESULT_OK,intent);
                    AccountAddActivity.this.finish();
                }
            }
        });
    }
}
