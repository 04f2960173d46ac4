/*
 * Lets the user edit one shop field, either the name or the address, and send it to the server;
 * the "edit" extra chooses which. onCreateData reads the extras and shows the matching inputs,
 * filling editType and, for an address, the shengValue/shiValue/quValue fields. The address picker
 * dialog overwrites those same fields, and submit reads them. On submit the input is checked, and
 * the name or an address JSON string goes to OKHttpUtils.updateEntityInfo, with the other argument
 * left null. A successful name change is also written to the local database before the screen
 * closes.
 */
package com.quaravik.tuan.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.DataBaseHelper;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ScreenSizeUtil;
import com.quaravik.tuan.util.ToastUtil;
import com.quaravik.tuan.view.AddressPickerView;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoEditActivity extends MyBaseActivity {

    private EditText nameEdit;
    private EditText addressEdit;
    private TextView shengshiqutv;
    /**
     * 1 means a name edit and 2 means an address edit; submit branches on this value again.
     */
    private int editType;
    private String shengValue;
    private String shiValue;
    private String quValue;

    @Override
    public int getBaseLayout() {
        return R.layout.act_edit_info;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        // The extra defaults to 0 when it is missing, so the default branch shows a toast and
        // closes the screen.
        editType = getIntent().getIntExtra("edit", 0);
        switch (editType) {
            case 1:
                showEditName(getIntent());
                break;
            case 2:
                showEditAddress(getIntent());
                break;
            default:
                ToastUtil.showShortText("未知错误");
                finish();
                break;
        }
        // The listeners are attached even on the default path, because finish() only schedules the
        // close.
        addBackListener(clickListener);
        findViewById(R.id.submit).setOnClickListener(clickListener);
    }

    private void showEditName(Intent intent) {
        setTitle("修改店铺名称");
        nameEdit = (EditText) findViewById(R.id.edit00);
        nameEdit.setVisibility(View.VISIBLE);
        nameEdit.setText(intent.getStringExtra("name"));
        nameEdit.requestFocus();
        // Focus is requested first so the keyboard opens on this field as the screen appears.
        showKeyboardNotDelay(nameEdit);
    }

    private void showEditAddress(Intent intent) {
        setTitle("修改店铺地址");
        View view1 = findViewById(R.id.view1);
        View view2 = findViewById(R.id.view2);
        view1.setVisibility(View.VISIBLE);
        view2.setVisibility(View.VISIBLE);
        view1.setOnClickListener(clickListener);
        shengshiqutv = (TextView) findViewById(R.id.tv00);
        addressEdit = (EditText) findViewById(R.id.edit01);
        shengValue = intent.getStringExtra("province");
        shiValue = intent.getStringExtra("city");
        quValue = intent.getStringExtra("area");
        String detail = intent.getStringExtra("address");
        // Builds the region label from whatever extras exist, treating each null part as an empty
        // string. For province "P", city "C" and area "D" it gives "PCD". When province and city
        // are equal, for example "X", "X" and "D", the province is not repeated and the label is
        // "XD".
        String lCity = shiValue == null ? "" : shiValue;
        if (shengValue != null && !shengValue.equals(shiValue)) {
            lCity = shengValue + lCity;
        }
        shengshiqutv.setText(lCity + (quValue == null ? "" : quValue));
        addressEdit.setText(detail);
        addressEdit.requestFocus();
        showKeyboardNotDelay(addressEdit);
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
                case R.id.view1:
                    showAddressPickerDialog();
                    break;
            }
        }
    };

    /**
     * Only the field matching editType is filled; the other stays null and is passed that way to
     * the request.
     */
    private void submit() {
        String sales_entity_name = null;
        String addressJsonStr = null;
        switch (editType) {
            case 1:
                sales_entity_name = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(sales_entity_name)) {
                    ToastUtil.showShortText("请输入终端名称");
                    return;
                }
                break;
            case 2:
                String address = addressEdit.getText().toString().trim();
                // Rejects the address only when all three region values are empty, so a single
                // non-empty part is enough to pass.
                if (TextUtils.isEmpty(shengValue) && TextUtils.isEmpty(shiValue) && TextUtils.isEmpty(quValue)) {
                    ToastUtil.showShortText("请选择所属省市区");
                    return;
                }
                if (TextUtils.isEmpty(address)) {
                    ToastUtil.showShortText("请输入终端详细地址");
                    return;
                }
                JSONObject termjsonObject;
                try {
                    termjsonObject = new JSONObject();
                    // Nulls become "" here, so the request always carries all four keys. These
                    // assignments also change the fields themselves.
                    if (shengValue == null) shengValue = "";
                    if (shiValue == null) shiValue = "";
                    if (quValue == null) quValue = "";
                    termjsonObject.put("province", shengValue);
                    termjsonObject.put("city", shiValue);
                    termjsonObject.put("area", quValue);
                    termjsonObject.put("address", address);
                    addressJsonStr = termjsonObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        // This catches a JSON build failure or an editType other than 1 or 2, where neither
        // payload was produced.
        if (TextUtils.isEmpty(sales_entity_name) && TextUtils.isEmpty(addressJsonStr)) {
            ToastUtil.showShortText("修改内容错误");
            return;
        }
        // Copied into a final local so that the anonymous callback can read it.
        final String entity_name = sales_entity_name;
        String token = SPManager.getInstance(this).getUserToken();
        OKHttpUtils.updateEntityInfo(token, sales_entity_name, addressJsonStr, new MyResultCallback<JSONObject>(this, "更新中…") {
            @Override
            public void onResponse(JSONObject response) {
                ToastUtil.showShortText("信息更新成功");
                // entity_name is non-empty only for a name edit, so an address edit skips the
                // database update.
                if (!TextUtils.isEmpty(entity_name)) {
                    //修改本地数据库信息，先删除token为null的记录
                    DataBaseHelper dbHelper = new DataBaseHelper(PersonInfoEditActivity.this);
                    dbHelper.deleteWhereTokenNull();
                    SPManager mSPManager = SPManager.getInstance(PersonInfoEditActivity.this);
                    String phone = mSPManager.getLoginPhone();
                    // The new name is saved together with the stored login phone and the current
                    // token.
                    dbHelper.addNewfromOld(phone, mSPManager.getUserToken(), entity_name);
                }
                // The screen closes only on success; on failure it stays open so the user can
                // retry.
                finish();
            }

            @Override
            public void onFail(JSONObject response, int error, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
    }

    private void showAddressPickerDialog() {
        final Dialog dialog = new Dialog(this);
        View rootView = LayoutInflater.from(this).inflate(R.layout.pop_address_picker, null, false);
        AddressPickerView addressView = (AddressPickerView) rootView.findViewById(R.id.apvAddress);
        // Preselects the region that is currently stored, which may be partly or entirely null.
        addressView.setPCAposition(shengValue, shiValue, quValue);
        addressView.setOnAddressPickerSure(new AddressPickerView.OnAddressPickerSureListener() {
            @Override
            public void onSureClick(String address, String provinceName, String cityName, String areaName) {
                // Same label rule as in showEditAddress, applied to the picked names before they
                // replace the stored values.
                String lCity = cityName;
                if (provinceName != null && !provinceName.equals(cityName)) {
                    lCity = provinceName + cityName;
                }
                shengshiqutv.setText(lCity + areaName);
                // The stored values change only when the user confirms, so closing the dialog
                // keeps the previous region.
                shengValue = provinceName;
                shiValue = cityName;
                quValue = areaName;
                dialog.dismiss();
            }
        });
        dialog.setContentView(rootView);

        //style
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The dialog is as wide as the screen and pinned to the bottom. The window attributes are
        // changed after setContentView and before show().
        params.width = ScreenSizeUtil.getScreenWidth(this);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }
}
