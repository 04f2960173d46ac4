/*
 * Extends SingleDialog by making its right button visible at construction; getRightBtn(text) sets
 * the label and returns the button so the caller can attach a listener.
 */
package com.quaravik.tuan.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

/**
 * SingleDialog with its second (right) button shown.
 */
public class CustomDialog extends SingleDialog {

    public CustomDialog(Context context) {
        super(context);
        getRightBtn().setVisibility(View.VISIBLE);
    }

    public Button getRightBtn(String text) {
        Button button = getRightBtn();
        button.setText(text);
        return button;
    }
}
