/*
 * Supplies act_capture to the base class through getBaseLayout, then onCreateData sets the title
 * and a back button.
 */
package com.quaravik.tuan.core;

import android.os.Bundle;
import android.view.View;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;

/**
 * 扫一扫. Only LoginActivity.checkPermission opens it; the screen has just its title bar.
 */
public class CaptureActivity extends MyBaseActivity {

    @Override
    public int getBaseLayout() {
        return R.layout.act_capture;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("扫一扫");
        addBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only finishes and sets no result, so the opener receives RESULT_CANCELED.
                finish();
            }
        });
    }
}
