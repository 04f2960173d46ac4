package com.quaravik.tuan.util;

import android.widget.Toast;

import com.quaravik.tuan.base.BTApplication;

/**
 * Toasts shown with the application's context, so callers need no context of their own.
 */
public class ToastUtil {

    public static void showShortText(String text) {
        Toast.makeText(BTApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongText(String text) {
        Toast.makeText(BTApplication.getInstance(), text, Toast.LENGTH_LONG).show();
    }
}
