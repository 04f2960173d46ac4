package com.quaravik.tuan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quaravik.tuan.R;

/**
 * A progress wheel with a hint line under it; the hint is hidden while empty.
 */
public class LoadingDialog extends Dialog {
    private TextView hintText;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_loading);
        hintText = (TextView) findViewById(R.id.tv_hint);
    }

    public void setHintText(String hint) {
        hintText.setText(hint);
        hintText.setVisibility(TextUtils.isEmpty(hint) ? View.GONE : View.VISIBLE);
    }
}
