package com.quaravik.tuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.dialog.SingleDialog;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.SPManager;

import org.json.JSONObject;

/**
 * 结合账户支付. Pays the "orderId" extra through the combined account and gives the caller the
 * result extra "result": "success" when the server takes the payment, "cancel" when it fails (after
 * the failure dialog) or the user leaves. Both come with RESULT_OK, as PayOrderActivity reads them.
 */
public class UmfPayActivity extends MyBaseActivity {

    @Override
    public int getBaseLayout() {
        return R.layout.act_umf_pay;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("结合账户支付");
        addBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Until the server answers, leaving the screen counts as cancel.
        setPayResult("cancel");
        String orderId = getIntent().getStringExtra("orderId");
        TextView orderTv = (TextView) findViewById(R.id.tv00);
        orderTv.setText("订单：" + orderId);
        String token = SPManager.getInstance(this).getUserToken();
        OKHttpUtils.umfPay(token, orderId, new MyResultCallback<JSONObject>(this, "支付中...", true, true) {
            @Override
            public void onResponse(JSONObject response) {
                setPayResult("success");
                finish();
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                final SingleDialog dialog = new SingleDialog(UmfPayActivity.this);
                dialog.getMsgTextView().setText("支付失败\n" + msg);
                dialog.setCancelable(false);
                dialog.getLeftBtn("我知道了").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.show();
            }
        });
    }

    private void setPayResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(RESULT_OK, intent);
    }
}
