/*
 * Lets the signed-in user view and change a delivery address. onCreateData wires the fields, then
 * loads the stored address with the user token. The answer fills the edit fields and the province,
 * city and area values that the picker and submit share. Submit checks the fields in order and
 * sends them; on success it keeps the same fields as JSON locally and closes.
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
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ToastUtil;
import com.quaravik.tuan.view.AddressPickerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址. Loaded from the server; a saved address is also kept with SPManager.saveAddressInfo.
 */
public class AddressActivity extends MyBaseActivity implements View.OnClickListener {

    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText addressEdit;
    private TextView regionTv;
    /**
     * The region parts are set only by the server answer or the address picker, never by typing,
     * and submit refuses while any of them is empty.
     */
    private String province;
    private String city;
    private String area;

    @Override
    public int getBaseLayout() {
        return R.layout.act_address;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("收货地址");
        addBackListener(this);
        nameEdit = (EditText) findViewById(R.id.edit00);
        phoneEdit = (EditText) findViewById(R.id.edit01);
        addressEdit = (EditText) findViewById(R.id.edit02);
        regionTv = (TextView) findViewById(R.id.tv00);
        regionTv.setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
        // Runs after every view is found, because the callback writes into them.
        loadData();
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

    private void loadData() {
        String token = SPManager.getInstance(this).getUserToken();
        OKHttpUtils.getAddress(token, new MyResultCallback<JSONObject>(this, "正在获取地址…") {
            @Override
            public void onResponse(JSONObject response) {
                nameEdit.setText(response.optString("name"));
                phoneEdit.setText(response.optString("phone"));
                addressEdit.setText(response.optString("address"));
                province = response.optString("province");
                city = response.optString("city");
                area = response.optString("area");
                // The three parts are joined with no separator, so "A", "B", "C" shows as "ABC";
                // an address without a region shows an empty label.
                regionTv.setText(province + city + area);
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
    }

    /**
     * Checks stop at the first failure with a toast: receiver name, phone format, region, then
     * street address. The save request is sent only when all of them pass.
     */
    private void submit() {
        // Declared final so the success callback can store exactly the values that were sent.
        final String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showShortText("请输入收货人");
            return;
        }
        final String phone = phoneEdit.getText().toString().trim();
        if (!AppUtils.isValidMobileInChina(phone)) {
            ToastUtil.showShortText("请输入正确的手机号码");
            return;
        }
        if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city) || TextUtils.isEmpty(area)) {
            ToastUtil.showShortText("请选择所属省市区");
            return;
        }
        final String address = addressEdit.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            ToastUtil.showShortText("请输入详细地址");
            return;
        }
        // The token is read fresh from SPManager on each request, not kept in a field.
        String token = SPManager.getInstance(this).getUserToken();
        OKHttpUtils.saveAddress(token, name, phone, province, city, area, address, new MyResultCallback<JSONObject>(this, "正在保存…") {
            @Override
            public void onResponse(JSONObject response) {
                // Kept in the same shape as the server's address, the one the other screens store.
                JSONObject addressJson = new JSONObject();
                try {
                    addressJson.put("name", name);
                    addressJson.put("phone", phone);
                    addressJson.put("province", province);
                    addressJson.put("city", city);
                    addressJson.put("area", area);
                    addressJson.put("address", address);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If a put above fails, the stored object holds only the keys put before it.
                SPManager.getInstance(AddressActivity.this).saveAddressInfo(addressJson.toString());
                ToastUtil.showShortText("地址保存成功");
                // The screen closes only after a successful save; on failure it stays open with
                // the entries intact.
                finish();
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
    }

    private void showAddressPickerDialog() {
        // The current choice is passed in, and it is null before any load or pick. On confirm, the
        // label and all three parts change together, so submit sees the new region.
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
