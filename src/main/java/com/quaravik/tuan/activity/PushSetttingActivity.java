/*
 * Shows three on/off push switches (activity, order, coupon) and the device's notification
 * permission status. Each switch ImageView keeps its state as an Integer tag, 1 for on and 0 for
 * off; the click handler toggles the tag and the image together. onPause sends the tags as a JSON
 * object to OKHttpUtils.setPushSet if any switch was tapped.
 */
package com.quaravik.tuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.SPManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSetttingActivity extends MyBaseActivity {

    private TextView pushTv;
    private ImageView actImg;
    private ImageView orderImg;
    private ImageView couponImg;
    /**
     * Set by every switch tap, even one that later returns to the original value. It is never
     * cleared, so each later pause sends the settings again.
     */
    private boolean hasChange;

    @Override
    public int getBaseLayout() {
        return R.layout.act_push_setting;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("推送设置");
        addBackListener(clickListener);
        // initView must run first because it looks up the image views that the code below writes
        // to.
        initView();
        Intent intent = getIntent();
        // A missing extra defaults to 1, so a switch is shown on unless the caller passed a value.
        // Any value other than 1 shows it off.
        int push_act = intent.getIntExtra("activity",1);
        int push_order = intent.getIntExtra("order",1);
        int push_coupon = intent.getIntExtra("coupon",1);
        if(1==push_act){
            actImg.setBackgroundResource(R.mipmap.switch_on);
            actImg.setTag(1);
        }else{
            actImg.setBackgroundResource(R.mipmap.switch_off);
            actImg.setTag(0);
        }
        if(1==push_order){
            orderImg.setBackgroundResource(R.mipmap.switch_on);
            orderImg.setTag(1);
        }else{
            orderImg.setBackgroundResource(R.mipmap.switch_off);
            orderImg.setTag(0);
        }
        if(1==push_coupon){
            couponImg.setBackgroundResource(R.mipmap.switch_on);
            couponImg.setTag(1);
        }else{
            couponImg.setBackgroundResource(R.mipmap.switch_off);
            couponImg.setTag(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume rather than onCreate so the label updates after the user returns
        // from the system notification settings.
        boolean isOpen = AppUtils.isNotificationEnabled(getApplicationContext());
        if(isOpen){
            pushTv.setText("已开启");
            pushTv.setTag(1);
        }else{
            pushTv.setText("未开启");
            pushTv.setTag(0);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.left:
                    finish();
                    break;
                case R.id.view0:
                    // The settings page opens only when notifications are reported off; tapping
                    // while they are on does nothing.
                    if((Integer)pushTv.getTag()==0){
                        AppUtils.toNotiPage(PushSetttingActivity.this);
                    }
                    break;
                case R.id.view1:
                    // The tag is toggled before the image is set, so the tag always matches what
                    // is shown.
                    hasChange = true;
                    if ((Integer) actImg.getTag()==0) {
                        actImg.setBackgroundResource(R.mipmap.switch_on);
                        actImg.setTag(1);
                    } else {
                        actImg.setBackgroundResource(R.mipmap.switch_off);
                        actImg.setTag(0);
                    }
                    break;
                case R.id.view2:
                    hasChange = true;
                    if ((Integer) orderImg.getTag()==0) {
                        orderImg.setTag(1);
                        orderImg.setBackgroundResource(R.mipmap.switch_on);
                    } else {
                        orderImg.setTag(0);
                        orderImg.setBackgroundResource(R.mipmap.switch_off);
                    }
                    break;
                case R.id.view3:
                    hasChange = true;
                    if ((Integer) couponImg.getTag()==0) {
                        couponImg.setTag(1);
                        couponImg.setBackgroundResource(R.mipmap.switch_on);
                    } else {
                        couponImg.setTag(0);
                        couponImg.setBackgroundResource(R.mipmap.switch_off);
                    }
                    break;
            }
        }
    };

    private void initView(){
        findViewById(R.id.view0).setOnClickListener(clickListener);
        findViewById(R.id.view1).setOnClickListener(clickListener);
        findViewById(R.id.view2).setOnClickListener(clickListener);
        findViewById(R.id.view3).setOnClickListener(clickListener);
        pushTv = (TextView) findViewById(R.id.tv00);
        actImg = (ImageView) findViewById(R.id.btn1);
        orderImg = (ImageView) findViewById(R.id.btn2);
        couponImg = (ImageView) findViewById(R.id.btn3);
        // Default tags ensure that the Integer casts in onClick and onPause never see a null tag.
        actImg.setTag(1);
        orderImg.setTag(1);
        couponImg.setTag(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(hasChange){
            //在这提交修改结果
            JSONObject termjsonObject = null;
            try {
                termjsonObject = new JSONObject();
                // The resulting body looks like {"activity":1,"order":0,"coupon":1}.
                termjsonObject.put("activity", (Integer)actImg.getTag());
                termjsonObject.put("order", (Integer)orderImg.getTag());
                termjsonObject.put("coupon", (Integer)couponImg.getTag());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Skips sending if building the JSON failed part-way.
            if(termjsonObject == null || termjsonObject.length() == 0){
                return;
            }
            String token = SPManager.getInstance(this).getUserToken();
            // The request is sent without a callback, so this screen ignores the result.
            OKHttpUtils.setPushSet(token,termjsonObject.toString(), null);
        }
    }
}
