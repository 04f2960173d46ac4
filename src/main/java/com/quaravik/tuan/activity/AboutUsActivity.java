package com.quaravik.tuan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppUtils;

public class AboutUsActivity extends MyBaseActivity{
    @Override
    public int getBaseLayout() {
        return R.layout.act_about_us;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("关于我们");
        TextView versionCode=(TextView)findViewById(R.id.tv00);
        versionCode.setText("示例商城 "+ AppUtils.getVersionName(this));
        versionCode.setOnClickListener(clickListener);

        TextView copyright=(TextView)findViewById(R.id.tv01);
        copyright.setText("©示例商城");

        // Read from the "service" extra; the dial dialog shows and dials this value, so the caller
        // must supply it.
        serviceTel=getIntent().getStringExtra("service");

        addBackListener(clickListener);

        findViewById(R.id.view0).setOnClickListener(clickListener);
        findViewById(R.id.tv03).setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv00:
                    // The version text is wired to the listener, but its click does nothing.
                    break;
                case R.id.left:
                    finish();
                    break;
                case R.id.view0:
                    // The dialog is built on first click and cached, so its message keeps the
                    // number as it was read then.
                    if (dialog == null) {
                        dialog = new AlertDialog.Builder(AboutUsActivity.this)
                                .setTitle("呼叫")
                                .setMessage("确定拨打客服电话：" + serviceTel+"？")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("拨打", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        // Hyphens are stripped before dialing, e.g. 400-800-1234
                                        // becomes tel:4008001234; ACTION_DIAL only fills in the
                                        // dialer and places no call.
                                        intent.setData(Uri.parse("tel:" + serviceTel.replace("-", "")));
                                        startActivity(intent);
                                    }
                                }).create();
                    }
                    dialog.show();
                    break;
                case R.id.tv03:
                    showDevH5View("app/h5/privacypolicy.html");
                    break;

            }
        }
    };
    private String serviceTel;
    private AlertDialog dialog;
    private void showDevH5View(String h5) {
        Intent intent=new Intent(this, WebViewActivity.class);
        String url=String.format("%s%s",OKHttpUtils.getHost(),h5);
        intent.putExtra("url",url);
        startActivity(intent);
    }
}
