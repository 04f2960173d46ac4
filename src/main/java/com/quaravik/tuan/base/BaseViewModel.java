/*
 * Gives view models an alert helper that builds the same two-button "系统提示" dialog as
 * BTBaseActivity.
 */
package com.quaravik.tuan.base;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

public class BaseViewModel {
    private Context mCon;


    public BaseViewModel(Context context) {
        super();
        mCon = context;
    }

    /**
     * 提示信息
     *
     * @param msg
     * @param rightStr
     * @param leftStr
     * @param listener
     */
    protected void showAlert(String msg, String rightStr, String leftStr, DialogInterface.OnClickListener listener) {
        // mCon becomes the dialog's context, so it should be an Activity context for show() to
        // succeed.
        AlertDialog.Builder build = new AlertDialog.Builder(mCon);
        build.setTitle("系统提示");
        build.setMessage(msg);
        if (!TextUtils.isEmpty(leftStr)) {
            build.setNegativeButton(leftStr, listener);
        }
        build.setPositiveButton(rightStr, listener);
        build.show();
    }


}
