/*
 * Lists the accounts stored in the local database, marks the one currently logged in, and lets the
 * user switch to, add or delete an account. On open it drops rows without a token and inserts the
 * SPManager account before loading the list. Switching first validates the chosen account's token
 * with the server. On success it rewrites the SPManager login data, closes every other activity,
 * reloads the cart and restarts at FirstPageActivity. Adding goes through AccountAddActivity for a
 * result under request code 123.
 */
package com.quaravik.tuan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.adapter.AccountManageAdapter;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.bean.UserModel;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppManager;
import com.quaravik.tuan.util.DataBaseHelper;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ShoppingManager;
import com.quaravik.tuan.util.ToastUtil;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.util.ArrayList;

import org.json.JSONObject;

public class AccountManageActivity extends MyBaseActivity implements View.OnClickListener{
    /**
     * The adapter holds this same list object; the code clears and refills it rather than
     * replacing it, so the adapter keeps seeing current data.
     */
    private ArrayList<UserModel>userModels;
    private AccountManageAdapter adapter;
    @Override
    public int getBaseLayout() {
        return R.layout.activity_account_manage;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        setTitle("切换账号");
        addBackListener(this);
        final SPManager mSPManager= SPManager.getInstance(this);
        String phone = mSPManager.getLoginPhone();
        String name = getIntent().getStringExtra("name");
        if(TextUtils.isEmpty(name)){//未传入名字时使用SP中保存的名字
            name=mSPManager.getUserName();
        }

        ListView listView=(ListView)findViewById(R.id.listView);
        findViewById(R.id.text).setOnClickListener(this);
        //查询数据库中所有的用户
        DataBaseHelper dbHelper=new DataBaseHelper(this);
        //将token为null的删除
        dbHelper.deleteWhereTokenNull();
        //将SP中存储的当前账号添加进数据库
        dbHelper.addNewfromOld(phone,mSPManager.getUserToken(),name);

        if(userModels==null){
            userModels=new ArrayList<>();
        }else{
            userModels.clear();
        }
        userModels.addAll(dbHelper.getAllUser());
        adapter=new AccountManageAdapter(this,userModels);
        // The row whose phone equals the current login phone is marked as selected.
        adapter.setSeclectedItem(phone);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserModel model=userModels.get(position);
                String secPhone=model.getPhone();
                String phone=mSPManager.getLoginPhone();
                // Tapping the account that is already active does nothing; any other account is
                // switched to only after its token passes checkToken.
                if(!phone.equals(secPhone)){
                    checkToken(model);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // position is final so the confirm handler acts on the row that was long-pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(AccountManageActivity.this);
                builder.setTitle("提醒");
                builder.setMessage("您确认删除该账号么？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        UserModel model=userModels.get(position);
                        String secPhone=model.getPhone();
                        String phone=mSPManager.getLoginPhone();
                        // The current login account cannot be deleted. Other rows are removed from
                        // the list only when the database delete reports at least one row
                        // affected.
                        if(phone.equals(secPhone)){
                            ToastUtil.showShortText("当前登录账户不允许删除");
                        }else{
                            //如果不是当前账户的长按，直接长按删除删除
                            DataBaseHelper dataBaseHelper=new DataBaseHelper(AccountManageActivity.this);
                            int result=dataBaseHelper.delete(secPhone);
                            if(result>0){
                                userModels.remove(position);
                                adapter.notifyDataSetChanged();
                            }else{
                                ToastUtil.showShortText("删除失败");
                            }
                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // 创建对话框
                builder.setCancelable(true);
                AlertDialog dialog=builder.create();
                dialog.show();
                // Returning true consumes the long press, so the same gesture does not also fire
                // the item click and start a switch.
                return true;
            }
        });
    }

    private String currentPhone;
    /**
     * 添加账号成功
     * @param phone
     * @param name
     * @param token
     * @param isNew 是否是新的账号
     */
    private void addAccountSuccess(String phone,String name,String token,boolean isNew){
        // Saves the returned account to the database, appends it to the list when isNew is true,
        // and moves the selection mark to it; onActivityResult passes true.
        DataBaseHelper dbHelper=new DataBaseHelper(this);
        dbHelper.addNewIfExcite(phone,token,name,true);
        if(isNew){
            UserModel model=new UserModel();
            model.setPhone(phone);
            model.setName(name);
            model.setToken(token);
            userModels.add(model);
        }
        adapter.setSeclectedItem(phone);
        adapter.notifyDataSetChanged();
    }

    /**
     * 切换账户先检查token是否有效
     */
    private void checkToken(final UserModel model){
       // Validates the stored token with the server before switching; SPManager is left unchanged
       // unless the server accepts the token.
       OKHttpUtils.userinfocheck(model.getToken(), 0, new MyResultCallback<JSONObject>(this, "验证用户信息") {
           @Override
           public void onFail(JSONObject response, int status, String msg) {
               boolean result=false;
               // Status 1002 is treated as an expired token: the row is deleted, the list is
               // reloaded from the database and the add-account screen is opened. Any other
               // failure only shows the server message.
               if(status==1002){
                   result=true;
               }
               if(result){
                   msg="该账号已过期,请重新登录";
                   DataBaseHelper dbHelper=new DataBaseHelper(AccountManageActivity.this);
                   dbHelper.delete(model.getPhone());
                   if(userModels==null){
                       userModels=new ArrayList<>();
                   }else{
                       userModels.clear();
                   }
                   userModels.addAll(dbHelper.getAllUser());
                   adapter.notifyDataSetChanged();
                   //跳转回添加新的账号
                   toAddAccount();
               }
               ToastUtil.showShortText(msg);
           }

           @Override
           public void onResponse(JSONObject result) {
               String check_status = result.optString("check_status");
               if ("check_fail".equals(check_status)) {
                   ToastUtil.showShortText("审核不通过");
               } else if ("check_black".equals(check_status)) {
                   //拉黑的用户
                   ToastUtil.showShortText("您已被加入黑名单");
               } else {
                   ToastUtil.showShortText("登陆成功");
                   SPManager spManager=SPManager.getInstance(AccountManageActivity.this);
                   JSONObject jsonObject = result.optJSONObject("address_default");
                   if (jsonObject != null) {
                       spManager.saveAddressInfo(jsonObject.toString());
                   }else{

                       // Clears the saved address when the new account has none, so the previous
                       // account's address is not kept.
                       spManager.saveAddressInfo(null);
                   }
                   spManager.saveUserCheckPass(check_status);
                   spManager.saveLoginData(model.getToken(), model.getName(), model.getPhone());
                   // Closes every other activity, then clears and re-requests the cart, all after
                   // the new login data is saved. This screen then starts FirstPageActivity and
                   // finishes itself.
                   AppManager.getAppManager().finishAllActivityWithout(AccountManageActivity.this);
                   //清除购物车，重新请求购物车数据
                   ShoppingManager.getInstance(AccountManageActivity.this).clearGouwuChe();
                   ShoppingManager.getInstance(AccountManageActivity.this).requestData();

                   PushAgent mPushAgent = PushAgent.getInstance(AccountManageActivity.this);
                   // Rebinds the push alias to the new phone; the callback ignores the outcome.
                   mPushAgent.setAlias(model.getPhone(), "BTEG_ACCOUNT",new UTrack.ICallBack(){
                       @Override
                       public void onMessage(boolean isSuccess, String message) {

                       }
                   });
                   Intent intent=new Intent(AccountManageActivity.this, FirstPageActivity.class);
                   startActivity(intent);
                   AccountManageActivity.this.finish();
               }
           }
       });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            switch (requestCode){
                // 123 matches the request code used by toAddAccount; AccountAddActivity sends
                // phone, name and token with RESULT_OK.
                case 123:
                    String phone=data.getStringExtra("phone");
                    String name=data.getStringExtra("name");
                    String token=data.getStringExtra("token");
                    addAccountSuccess(phone,name,token,true);
                    break;
            }
        }
    }

    private void toAddAccount(){
        Intent intent=new Intent(this,AccountAddActivity.class);
        startActivityForResult(intent, 123);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.text:
                toAddAccount();
                break;
        }
    }
}
