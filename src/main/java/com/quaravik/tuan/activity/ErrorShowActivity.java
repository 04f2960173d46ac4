package com.quaravik.tuan.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;

/**
 * Shows the stack trace that BTApplication's crash handler passes as the "info" extra.
 */
public class ErrorShowActivity extends MyBaseActivity {

    @Override
    public int getBaseLayout() {
        return R.layout.act_error_show;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("程序出错了");
        addBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView infoTv = (TextView) findViewById(R.id.tv_info);
        // The handler sends a null extra when it could not capture the trace.
        infoTv.setText(getIntent().getStringExtra("info"));
    }
}
