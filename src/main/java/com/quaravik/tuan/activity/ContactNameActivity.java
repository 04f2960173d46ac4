/*
 * Edits the user's contact name. The current name arrives as the "contactName" extra; the field is
 * prefilled with the cursor at its end and the keyboard is shown. Submit sends the trimmed name
 * with the user token, and only a successful answer stores the name locally and closes the screen.
 */
package com.quaravik.tuan.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ToastUtil;

import org.json.JSONObject;

/**
 * 修改联系人. Starts from the "contactName" extra; PersonInfoActivity reloads the saved name when it
 * comes back.
 */
public class ContactNameActivity extends MyBaseActivity {

    private EditText nameEdit;

    @Override
    public int getBaseLayout() {
        return R.layout.act_contact_name;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("修改联系人");
        // clickListener is a field set at construction, so it already exists here even though it
        // is declared below.
        addBackListener(clickListener);
        nameEdit = (EditText) findViewById(R.id.edit00);
        String contactName = getIntent().getStringExtra("contactName");
        nameEdit.setText(contactName);
        // A missing extra leaves the field empty, and the selection is skipped because there is no
        // length to place the cursor at.
        if (contactName != null) {
            nameEdit.setSelection(contactName.length());
        }
        showKeyboardNotDelay(nameEdit);
        findViewById(R.id.submit).setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left:
                    finish();
                    break;
                case R.id.submit:
                    submit();
                    break;
            }
        }
    };

    private void submit() {
        // Trimmed first, so a name made only of spaces is rejected as empty.
        final String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showShortText("请输入联系人姓名");
            return;
        }
        String token = SPManager.getInstance(this).getUserToken();
        // The avatar argument stays null, so only the name changes.
        OKHttpUtils.updateUserInfo(token, name, null, new MyResultCallback<JSONObject>(this, "更新中…") {
            @Override
            public void onResponse(JSONObject response) {
                ToastUtil.showShortText("信息更新成功");
                // The local copy changes only after the server accepts; a failure leaves it as it
                // was and keeps the screen open.
                SPManager.getInstance(ContactNameActivity.this).setUserName(name);
                finish();
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
    }
}
