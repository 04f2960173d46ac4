/*
 * Base activity template: onCreate sets the subclass's layout, then calls onCreateData, then
 * applies fullScreen from the parent class. The title and button helpers look up views with the
 * ids title, left and right, so the layout from getBaseLayout must contain them or those helpers
 * throw on a null view.
 */
package com.quaravik.tuan.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quaravik.tuan.R;

import java.lang.reflect.Field;

public abstract class BTBaseActivity extends BTBase2Activity {

    /**
     * Reads the internal status_bar_height dimension id by reflection and converts it to pixels;
     * any failure along the way gives 0.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before onCreateData so that subclasses can already find their views
        // there.
        setContentView(getBaseLayout());
        onCreateData(savedInstanceState);
        fullScreen(this);
    }

    public abstract void onCreateData(Bundle savedInstanceState);

    public abstract int getBaseLayout();


    public void setTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
    }

    public void addBackListener(View.OnClickListener listener) {
        View view = findViewById(R.id.left);
        view.setOnClickListener(listener);
    }

    public void changeBackVisibility(int visiblity) {
        View view = findViewById(R.id.left);
        view.setVisibility(visiblity);
    }

    /**
     * Also makes the right view visible; a null listener keeps whatever click listener it already
     * had.
     */
    public void setRight(String text, View.OnClickListener listener) {
        TextView textView = (TextView) findViewById(R.id.right);
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
        if (listener != null) {
            textView.setOnClickListener(listener);
        }
    }

    /**
     * 提示信息
     */
    protected void showAlert(String msg, String rightStr, String leftStr, DialogInterface.OnClickListener listener) {
        // The same listener serves both buttons, so it must tell them apart by the which argument;
        // the negative button is added only when leftStr is non-empty.
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle("系统提示");
        build.setMessage(msg);
        if (!TextUtils.isEmpty(leftStr)) {
            build.setNegativeButton(leftStr, listener);
        }
        build.setPositiveButton(rightStr, listener);
        build.show();
    }
}
