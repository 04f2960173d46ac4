/*
 * Links a WeChat login to a phone account. showWithWxCode stores the openid and shows the dialog.
 * sendCode checks the number and requests an SMS code of type 1, then starts a 60-second countdown
 * that locks the send button. bind checks number and code and posts openid, phone and code to
 * wxBind. On success the dialog is dismissed and the listener hears true; the cancel button goes
 * through cancel(), so it reports false just as back does.
 */
package com.quaravik.tuan.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.BtBaseDialog;
import com.quaravik.tuan.listener.BooleanResultListener;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.CountdownHandler;
import com.quaravik.tuan.util.ToastUtil;

import org.json.JSONObject;

/**
 * Binds a WeChat openid to the account of a phone, proved by its SMS code. The listener hears
 * true after the bind and false when the user gives up (cancel button or back).
 */
public class WxBindDialog extends BtBaseDialog {
    private Activity mActivity;
    private EditText phoneEdit;
    private EditText codeEdit;
    private Button sendCodeBtn;
    private String openId;
    private BooleanResultListener listener;

    public WxBindDialog(Context context) {
        super(context, R.style.loadingDialog);
        // The context must be an Activity, since this cast throws ClassCastException otherwise;
        // the Activity backs the loading dialogs and the countdown.
        mActivity = (Activity) context;
        getTitle_text().setText("绑定手机号");
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_wx_bind, null);
        ViewGroup parent = (ViewGroup) getTitle_text().getParent();
        // Puts the phone and code fields right after the title, inside the title's parent.
        parent.addView(content, parent.indexOfChild(getTitle_text()) + 1);
        phoneEdit = (EditText) content.findViewById(R.id.et_phone);
        codeEdit = (EditText) content.findViewById(R.id.et_code);
        sendCodeBtn = (Button) content.findViewById(R.id.btn_send_code);
        sendCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        getLeftBtn().setText("取消");
        getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so the OnCancelListener below reports false.
                cancel();
            }
        });
        getRightBtn().setText("绑定");
        getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind();
            }
        });
        // Runs for the cancel button and for back or outside cancels, but not for the dismiss
        // after a successful bind, so success is never followed by a false.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.result(false);
                }
            }
        });
    }

    public void showWithWxCode(String openId) {
        // bind sends this openid as it is, so the dialog should be opened through this method and
        // not bare show().
        this.openId = openId;
        show();
    }

    public void addListener(BooleanResultListener listener) {
        // Only one listener is kept; a second call replaces the first.
        this.listener = listener;
    }

    private void sendCode() {
        String phone = phoneEdit.getText().toString().trim();
        if (!AppUtils.isValidMobileInChina(phone)) {
            ToastUtil.showShortText("请输入正确的手机号码");
            return;
        }
        OKHttpUtils.sendCode(1, phone, new MyResultCallback<JSONObject>(mActivity, "正在发送…") {
            @Override
            public void onResponse(JSONObject response) {
                // The countdown starts only after the server accepted the send, so a failed send
                // leaves the button usable at once.
                CountdownHandler.start(mActivity, 60 * 1000, countdownCallBreak);
                ToastUtil.showShortText("验证码发送成功");
                codeEdit.requestFocus();
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
    }

    private void bind() {
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        if (!AppUtils.isValidMobileInChina(phone)) {
            ToastUtil.showShortText("请输入正确的手机号码");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showShortText("验证码不能为空");
            return;
        }
        OKHttpUtils.wxBind(openId, phone, code, new MyResultCallback<JSONObject>(mActivity, "正在绑定…") {
            @Override
            public void onResponse(JSONObject response) {
                ToastUtil.showShortText("绑定成功");
                // dismiss() rather than cancel(), so the cancel listener doesn't also report
                // false.
                dismiss();
                if (listener != null) {
                    listener.result(true);
                }
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
    }

    /**
     * Keeps the send button disabled while it shows the seconds left, then restores it. For
     * example, 42500 ms left shows 重新发送(42), because integer division drops the fraction.
     */
    private CountdownHandler.CountdownHandlerCallBreak countdownCallBreak = new CountdownHandler.CountdownHandlerCallBreak() {
        @Override
        public void onCountdownStart() {
            sendCodeBtn.setEnabled(false);
        }

        @Override
        public void onCountdownUpData(long msUntilFinished) {
            sendCodeBtn.setText("重新发送(" + msUntilFinished / 1000 + ")");
            sendCodeBtn.setEnabled(false);
        }

        @Override
        public void onCountdownEnd() {
            sendCodeBtn.setText("获取验证码");
            sendCodeBtn.setEnabled(true);
        }
    };
}
