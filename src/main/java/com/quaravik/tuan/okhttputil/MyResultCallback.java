package com.quaravik.tuan.okhttputil;

import android.content.Context;
import android.text.TextUtils;

import com.quaravik.tuan.R;
import com.quaravik.tuan.dialog.LoadingDialog;

/**
 * Result of one OKHttpUtils call, delivered on the main thread. T is JSONObject or JSONArray, the
 * type of the reply's data. Status 0 goes to onResponse; any other status, and a network failure
 * (status -1), goes to onFail with the message. Built with a context and showDialog true, a
 * LoadingDialog with the hint shows while the call runs.
 */
public abstract class MyResultCallback<T> {

    private LoadingDialog loadingDialog;

    public MyResultCallback() {
    }

    public MyResultCallback(Context context, boolean showDialog) {
        this(context, null, showDialog, false);
    }

    public MyResultCallback(Context context, String hint) {
        this(context, hint, true, false);
    }

    public MyResultCallback(Context context, String hint, boolean showDialog) {
        this(context, hint, showDialog, false);
    }

    /**
     * @param notCancelable true keeps the user from cancelling the dialog, as the payment calls need
     */
    public MyResultCallback(Context context, String hint, boolean showDialog, boolean notCancelable) {
        if (context != null && showDialog) {
            loadingDialog = new LoadingDialog(context, R.style.loadingDialog);
            if (!TextUtils.isEmpty(hint)) {
                loadingDialog.setHintText(hint);
            }
            loadingDialog.setCancelable(!notCancelable);
        }
    }

    public abstract void onResponse(T response);

    public abstract void onFail(T response, int status, String msg);

    /**
     * Called by OKHttpUtils as the request goes out.
     */
    void onStart() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Called by OKHttpUtils on the main thread with the reply.
     */
    @SuppressWarnings("unchecked")
    void onFinish(int status, String msg, Object data) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (status == 0) {
            onResponse((T) data);
        } else {
            onFail((T) data, status, msg);
        }
    }
}
