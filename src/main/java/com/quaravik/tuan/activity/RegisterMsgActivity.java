/*
 * Collects a shop's name, contact, phone, region and street address and submits them for the
 * account given by the "userId" extra. The region comes only from the address picker, which
 * updates the label and the three region fields together. submit checks the fields in screen order
 * and stops at the first failure with a toast. Only when every check passes does it send the
 * request; success shows a toast and closes the screen, while failure keeps the entries.
 */
package com.quaravik.tuan.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.ToastUtil;
import com.quaravik.tuan.view.AddressPickerView;

import org.json.JSONObject;

/**
 * 补充店铺信息. The shop info of the "userId" extra goes to the server for review; after that the
 * screen closes back to the login form that opened it.
 */
public class RegisterMsgActivity extends MyBaseActivity implements View.OnClickListener {

    private EditText shopNameEdit;
    private EditText contactEdit;
    private EditText phoneEdit;
    private EditText addressEdit;
    private TextView regionTv;
    private String userId;
    private String province;
    private String city;
    /**
     * These stay null until the picker confirms, so submit refuses until a region has been picked.
     */
    private String area;

    @Override
    public int getBaseLayout() {
        return R.layout.act_register_msg;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("补充店铺信息");
        addBackListener(this);
        userId = getIntent().getStringExtra("userId");
        shopNameEdit = (EditText) findViewById(R.id.edit00);
        contactEdit = (EditText) findViewById(R.id.edit01);
        phoneEdit = (EditText) findViewById(R.id.edit02);
        addressEdit = (EditText) findViewById(R.id.edit03);
        regionTv = (TextView) findViewById(R.id.tv00);
        regionTv.setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.tv00:
                showAddressPickerDialog();
                break;
            case R.id.submit:
                submit();
                break;
        }
    }

    private void submit() {
        // Every text field is trimmed, so input made only of spaces counts as empty.
        String shopName = shopNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(shopName)) {
            ToastUtil.showShortText("请输入店铺名称");
            return;
        }
        String contact = contactEdit.getText().toString().trim();
        if (TextUtils.isEmpty(contact)) {
            ToastUtil.showShortText("请输入联系人");
            return;
        }
        String phone = phoneEdit.getText().toString().trim();
        if (!AppUtils.isValidMobileInChina(phone)) {
            ToastUtil.showShortText("请输入正确的手机号码");
            return;
        }
        // Only the address picker fills the region.
        if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city) || TextUtils.isEmpty(area)) {
            ToastUtil.showShortText("请选择所属省市区");
            return;
        }
        String address = addressEdit.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            ToastUtil.showShortText("请输入详细地址");
            return;
        }
        // Unlike the signed-in screens, this request carries the userId, not a token.
        OKHttpUtils.supplementInfo(userId, shopName, contact, phone, province, city, area, address,
                new MyResultCallback<JSONObject>(this, "正在提交…") {
                    @Override
                    public void onResponse(JSONObject response) {
                        ToastUtil.showShortText("提交成功，请等待审核");
                        // The screen closes only on success; on failure it stays open so the user
                        // can correct and resend.
                        finish();
                    }

                    @Override
                    public void onFail(JSONObject response, int status, String msg) {
                        ToastUtil.showShortText(msg);
                    }
                });
    }

    private void showAddressPickerDialog() {
        // Passes the current choice, which is null at first, so the picker can open on it.
        // Confirming replaces the label and all three parts at once.
        AddressPickerView.showDialog(this, province, city, area, new AddressPickerView.OnAddressPickerSureListener() {
            @Override
            public void onSureClick(String address, String provinceName, String cityName, String areaName) {
                regionTv.setText(address);
                province = provinceName;
                city = cityName;
                area = areaName;
            }
        });
    }
}
