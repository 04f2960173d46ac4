/*
 * Backs a list of accounts: getCount and getView read the list handed to the constructor, and
 * setSeclectedItem stores a phone and redraws, so that getView shows tv_current on every row whose
 * phone equals it.
 */
package com.quaravik.tuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.bean.UserModel;

import java.util.List;

/**
 * A row per stored account with its name and phone; the current account is marked.
 */
public class AccountManageAdapter extends BaseAdapter {

    private Context mContext;
    private List<UserModel> userModels;
    /**
     * Null until setSeclectedItem is called; while null, no row is marked.
     */
    private String selectedPhone;

    public AccountManageAdapter(Context context, List<UserModel> userModels) {
        this.mContext = context;
        this.userModels = userModels;
    }

    /**
     * Marks the row whose phone is this one.
     */
    public void setSeclectedItem(String phone) {
        this.selectedPhone = phone;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows instead of failing.
        return userModels == null ? 0 : userModels.size();
    }

    @Override
    public UserModel getItem(int position) {
        return userModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each bind must set every view it touches, including hiding
        // tv_current on rows that were marked before.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_account_manage, parent, false);
        }
        UserModel model = userModels.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(model.getName());
        ((TextView) convertView.findViewById(R.id.tv_phone)).setText(model.getPhone());
        // Exact string match; with duplicate phones in the list, each matching row is marked.
        boolean current = selectedPhone != null && selectedPhone.equals(model.getPhone());
        convertView.findViewById(R.id.tv_current).setVisibility(current ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
