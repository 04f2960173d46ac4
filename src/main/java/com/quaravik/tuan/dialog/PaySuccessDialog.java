package com.quaravik.tuan.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.BtBaseDialog;
import com.quaravik.tuan.listener.IntResultListener;

/**
 * Payment result on BtBaseDialog: the title, an optional red line under it, and two buttons.
 * 返回首页 answers 1 and 查看订单 answers 2; the dialog closes first.
 */
public class PaySuccessDialog extends BtBaseDialog {
    private TextView msgRed;

    public PaySuccessDialog(Context context, final IntResultListener listener) {
        super(context, R.style.loadingDialog);
        getTitle_text().setText("支付成功");
        msgRed = new TextView(context);
        msgRed.setTextColor(Color.RED);
        msgRed.setGravity(Gravity.CENTER);
        msgRed.setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) getTitle_text().getParent();
        parent.addView(msgRed, parent.indexOfChild(getTitle_text()) + 1,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The payment is done, so the user leaves through one of the two buttons.
        setCancelable(false);
        getLeftBtn().setText("返回首页");
        getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.result(1);
            }
        });
        getRightBtn().setText("查看订单");
        getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.result(2);
            }
        });
    }

    public void setTitle(String title) {
        getTitle_text().setText(title);
    }

    public void setMsgRed(String msg) {
        msgRed.setText(msg);
        msgRed.setVisibility(View.VISIBLE);
    }
}
