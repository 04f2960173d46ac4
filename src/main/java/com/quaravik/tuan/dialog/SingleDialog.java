package com.quaravik.tuan.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.BtBaseDialog;

/**
 * A message and one button: BtBaseDialog's title text carries the message and its right button
 * is hidden.
 */
public class SingleDialog extends BtBaseDialog {

    public SingleDialog(Context context) {
        super(context, R.style.loadingDialog);
        getRightBtn().setVisibility(View.GONE);
    }

    public TextView getMsgTextView() {
        return getTitle_text();
    }

    /**
     * Sets the button's text and hands the button back for the caller's listener.
     */
    public Button getLeftBtn(String text) {
        Button button = getLeftBtn();
        button.setText(text);
        return button;
    }
}
