/*
 * Adds to BTBaseActivity a delayed keyboard opener, whose pending task is dropped in onDestroy,
 * and a two-button alert whose positive button runs the caller's listener.
 */
package com.quaravik.tuan.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Base of the screens with a title bar layout: keyboard and alert helpers.
 */
public abstract class MyBaseActivity extends BTBaseActivity {

    /**
     * Created with the activity, so it posts to the main thread that builds activities.
     */
    private final Handler keyboardHandler = new Handler();

    /**
     * Focuses the field and opens the soft keyboard after a short delay, once the window can take
     * it.
     */
    public void showKeyboard(final EditText editText) {
        keyboardHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboardNotDelay(editText);
            }
        }, 200);
    }

    public void showKeyboardNotDelay(EditText editText) {
        // A view that cannot take focus ignores requestFocus, so focusability is switched on
        // first.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void showAlertDialog(String msg, String cancel, String ok, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("系统提示");
        builder.setMessage(msg);
        builder.setPositiveButton(ok, listener);
        // A null listener means the cancel button only closes the dialog.
        builder.setNegativeButton(cancel, null);
        builder.show();
    }

    @Override
    protected void onDestroy() {
        // Drops a keyboard task still waiting out its 200 ms, so it never runs against a destroyed
        // screen.
        keyboardHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
