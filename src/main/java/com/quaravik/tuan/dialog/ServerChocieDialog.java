/*
 * Lets the user switch the server the app talks to and keeps the choice. The constructor places
 * the inflated choice layout in BtBaseDialog directly after its title text. It then checks the
 * radio button for the current choice, read from preferences, and wires the two buttons. Confirm
 * runs saveChoice, which writes the address with commit(). OKHttpUtils.getHost() reads these
 * preferences on every request, so the next call already goes to the new server.
 */
package com.quaravik.tuan.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.quaravik.tuan.BuildConfig;
import com.quaravik.tuan.R;
import com.quaravik.tuan.base.BtBaseDialog;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.ToastUtil;

/**
 * Picks the server: BuildConfig.SERVER_URL or an address typed in. The choice is saved in the
 * "server_choice" preferences under "server_url", always ending with "/", where
 * OKHttpUtils.getHost() reads it.
 */
public class ServerChocieDialog extends BtBaseDialog {
    private RadioButton customRb;
    private EditText urlEdit;

    public ServerChocieDialog(Context context) {
        super(context, R.style.loadingDialog);
        getTitle_text().setText("选择服务器");
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_server_choice, null);
        ViewGroup parent = (ViewGroup) getTitle_text().getParent();
        // Adding at the title's index + 1 within the title's own parent puts the choice views
        // right below the title.
        parent.addView(content, parent.indexOfChild(getTitle_text()) + 1);
        RadioButton defaultRb = (RadioButton) content.findViewById(R.id.rb_default);
        defaultRb.setText(BuildConfig.SERVER_URL);
        customRb = (RadioButton) content.findViewById(R.id.rb_custom);
        urlEdit = (EditText) content.findViewById(R.id.et_server_url);
        // Opens at the current choice: a saved address other than the default shows in the field.
        String saved = getPreferences().getString(OKHttpUtils.SERVER_KEY, null);
        // A missing or empty saved value counts as the default, and so does a saved value equal to
        // the build default. So someone who once confirmed the default sees the default button
        // again, not a filled custom field.
        if (TextUtils.isEmpty(saved) || BuildConfig.SERVER_URL.equals(saved)) {
            defaultRb.setChecked(true);
        } else {
            customRb.setChecked(true);
            urlEdit.setText(saved);
        }
        getLeftBtn().setText("取消");
        getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        getRightBtn().setText("确定");
        getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChoice();
            }
        });
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(OKHttpUtils.SERVER_PREFS, Context.MODE_PRIVATE);
    }

    private void saveChoice() {
        // The default is stored exactly as BuildConfig.SERVER_URL, skipping the slash check below.
        // getHost() appends "/" if it is missing.
        String url = BuildConfig.SERVER_URL;
        if (customRb.isChecked()) {
            url = urlEdit.getText().toString().trim();
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                ToastUtil.showShortText("请输入正确的服务器地址");
                return;
            }
            if (!url.endsWith("/")) {
                url = url + "/";
            }
        }
        // commit() writes synchronously, so the new host applies from the very next request.
        getPreferences().edit().putString(OKHttpUtils.SERVER_KEY, url).commit();
        ToastUtil.showShortText("服务器已切换到" + url);
        dismiss();
    }
}
