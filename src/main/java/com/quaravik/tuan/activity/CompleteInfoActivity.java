/*
 * Collects a user's profile (display name, company, contact, phone, intro, province/city/area,
 * avatar and license photo) and submits it to the server, either right after registration or when
 * a logged-in user edits it. All values live in currentInfo: onCreateData seeds it from
 * preferences when editing, onResume pushes it into the views, and onPause and selPic copy typed
 * text back so nothing is lost while the camera or gallery is open. A photo travels selPic →
 * checkPermission → take_pictures or sel_pictures → onActivityResult → upLoadImg → upLoadImgFid,
 * with uploadHeadImg choosing the slot that receives the returned URL and permissionNextStep
 * remembering the chosen source across the permission prompt. Submitting validates the form, posts
 * it with the token, stores the accepted values in SPManager and, in the registration path, moves
 * on to the login page.
 */
package com.quaravik.tuan.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import anet.channel.util.StringUtils;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.bean.UserInfo;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppManager;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.ScreenSizeUtil;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ShoppingManager;
import com.quaravik.tuan.util.ToastUtil;
import com.quaravik.tuan.view.AddressPickerView;
import com.squareup.picasso.Picasso;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 完善信息
 */
public class CompleteInfoActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * Text fields that saveLocalForm copies into currentInfo and that regUpdateInfo validates and
     * sends.
     */
    private EditText textView_name;
    private EditText textView_company_name;
    private EditText textView_contact_name;
    private EditText textView_contact_phone;
    private EditText tv_introduction;

    private TextView bigAddressTv;
    private ImageView imageView_contact_icon;
    private ImageView bizPhoto;
    private TextView tv_reg_check;

    private Button exit_account;

    private Button submit_info;

    /**
     * True sends the next uploaded image URL to the avatar, false to the license photo; set in
     * onClick before selPic and read only when the upload answer arrives in upLoadImgFid.
     */
    private boolean uploadHeadImg = true;   //是否是头像
    /**
     * From the "isReg" extra, default true; when true the token comes from the intent, the
     * position parameter is sent, and a successful submit leads to the login page.
     */
    private boolean isReg = true;           //只要是注册过来，对应这个activity就是完善subpage

    /**
     * From the "isDealers" extra; true sends position "2", false sends "1", and the same value is
     * stored as the user type after a successful registration submit.
     */
    private boolean isDealers = true;     //注册类型，决定提交时的position值
    /**
     * Sent with the form submit and with every image upload.
     */
    private String token;                 //注册用户的token值
    /**
     * Holds what the page shows; the address parts are written only by the address picker or
     * preferences, the image URLs only by uploads or preferences, and the text fields by
     * saveLocalForm.
     */
    private UserInfo currentInfo = new UserInfo();           //保存当前面页面的用户信息

    /**
     * Request codes handed to startActivityForResult and told apart in onActivityResult.
     */
    protected static final int SELECT_PHOTO = 102;
    protected static final int TAKE_PHOTO = 101;
    private Intent intent;
    /**
     * Local path of the last picked or taken photo, handed to upLoadImg.
     */
    private String picturePath;
    /**
     * Fixed temp.jpg target that the camera writes into; rebuilt from saved state in onCreateData.
     */
    private File takePicFile;

    //检查权限使用
    private final String[] permissionsSTORAGECAMERA = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Picking from the gallery asks for storage only, while taking a photo also needs the camera.
     */
    private final String[] permissionsSTORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Permissions from the chosen array that are not yet granted; refilled on each
     * checkRequiredPermission call.
     */
    private ArrayList<String> permissionsList = new ArrayList<>();
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * 1 means take a photo, 2 means pick from the gallery; any other value makes
     * permissionNextStep do nothing. Kept in a field because the choice must outlast the
     * asynchronous permission prompt.
     */
    private int permissionNextStep;

    @Override
    public int getBaseLayout() {
        return R.layout.activity_register3;
    }

    @Override
    public void onCreateData(Bundle savedInstanceState) {
        // initView must run first, because the branches below change tv_reg_check and
        // exit_account, which are null until it binds them.
        initView();
        intent = getIntent();
        isDealers = intent.getBooleanExtra("isDealers", true);
        isReg = intent.getBooleanExtra("isReg", true);
        // Lets onActivityResult find the camera photo after the page was recreated while the
        // camera was open.
        if (savedInstanceState != null && savedInstanceState.getString("takePicFile") != null) {
            takePicFile = new File(savedInstanceState.getString("takePicFile"));
        }

        if (isReg) {  //只要是注册过来，对应这个activity就是完善subpage
            token = intent.getStringExtra("token");  //注册用户的token值
            tv_reg_check.setVisibility(View.VISIBLE);
            exit_account.setVisibility(View.GONE);
        } else {
            // Editing path: only here is currentInfo prefilled from preferences, so the
            // registration path opens with a blank form and empty address.
            token = SPManager.getInstance(CompleteInfoActivity.this).getUserToken();    //注册用户的token值
            tv_reg_check.setVisibility(View.GONE);
            exit_account.setVisibility(View.VISIBLE);

            //用户已登录，添加本地数据, 否则本地信息会为空
            currentInfo.setName(SPManager.getInstance(CompleteInfoActivity.this).getUserName());
            currentInfo.setCompany_name(SPManager.getInstance(CompleteInfoActivity.this).getCompanyName());
            currentInfo.setContact(SPManager.getInstance(CompleteInfoActivity.this).getContact());
            currentInfo.setPhone(SPManager.getInstance(CompleteInfoActivity.this).getPhone());
            currentInfo.setIntro(SPManager.getInstance(CompleteInfoActivity.this).getIntro());
            currentInfo.setProvince(SPManager.getInstance(CompleteInfoActivity.this).getProvince());
            currentInfo.setCity(SPManager.getInstance(CompleteInfoActivity.this).getCity());
            currentInfo.setArea(SPManager.getInstance(CompleteInfoActivity.this).getArea());
            currentInfo.setHeadImgUrl(SPManager.getInstance(CompleteInfoActivity.this).getHeadImgUrl());
            currentInfo.setLicenseImgUrl(SPManager.getInstance(CompleteInfoActivity.this).getLicenseImgUrl());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // LoadData rewrites every field from currentInfo each time the page comes back, including
        // after the camera or gallery returns. Text typed but not copied into currentInfo first
        // would be lost, which is why onPause calls saveLocalForm before leaving.
        LoadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, such as the app going to the background, not only before photo
        // picking.
        saveLocalForm();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this page; the recreated page reads the photo from this path.
        if (takePicFile != null) {
            outState.putString("takePicFile", takePicFile.getPath());
        }
    }

    /**
     * Binds views and sets click listeners; the company and contact name fields also get
     * listeners, but their ids reach only the default branch of onClick.
     */
    public void initView() {
        setTitle("完善信息");
        addBackListener(this);

        //昵称
        textView_name = ((EditText) findViewById(R.id.tv00));

        //公司名称
        textView_company_name = ((EditText) findViewById(R.id.tv01));
        textView_company_name.setOnClickListener(this);

        //联系人姓名
        textView_contact_name = ((EditText) findViewById(R.id.tv_name));
        textView_contact_name.setOnClickListener(this);

        //联系人电话
        textView_contact_phone = ((EditText) findViewById(R.id.phoneNumber));

        //简介
        tv_introduction = (EditText) findViewById(R.id.tv_introduction);

        //地址
        bigAddressTv = ((TextView) findViewById(R.id.bigAddressTv));
        bigAddressTv.setOnClickListener(this);

        //头像
        imageView_contact_icon = ((ImageView) findViewById(R.id.head_view));
        imageView_contact_icon.setOnClickListener(this);

        //执照照片
        bizPhoto = ((ImageView) findViewById(R.id.tv02));
        bizPhoto.setOnClickListener(this);

        //注册检查提示
        tv_reg_check = (TextView) findViewById(R.id.tv_reg_check);

        //退出登录按钮
        exit_account = ((Button) findViewById(R.id.exit_account));
        exit_account.setOnClickListener(this);

        //提交
        submit_info = ((Button) findViewById(R.id.submit_info));
        submit_info.setOnClickListener(this);
    }

    /**
     * Copies currentInfo into every view. Province, city and area are turned from null into "" so
     * the joined address never shows "null": province "广东省" with city and area null shows just
     * "广东省".
     */
    public void LoadData() {

        String name = currentInfo.getName();
        String company_name = currentInfo.getCompany_name();
        String contact = currentInfo.getContact();
        String phone = currentInfo.getPhone();
        String intro = currentInfo.getIntro();
        String province = TextUtils.isEmpty(currentInfo.getProvince()) ? "" : currentInfo.getProvince();
        String city = TextUtils.isEmpty(currentInfo.getCity()) ? "" : currentInfo.getCity();
        String area = TextUtils.isEmpty(currentInfo.getArea()) ? "" : currentInfo.getArea();
        String head_img_url = currentInfo.getHeadImgUrl();
        String license_img_url = currentInfo.getLicenseImgUrl();

        textView_name.setText(name);
        textView_company_name.setText(company_name);
        textView_contact_name.setText(contact);
        textView_contact_phone.setText(phone);
        tv_introduction.setText(intro);
        String address = province + city + area;
        bigAddressTv.setText(address);
        AppUtils.imageShowRound(this, head_img_url, R.mipmap.head, imageView_contact_icon);

        // An empty license URL shows the default document icon directly instead of handing Picasso
        // an empty path.
        if (TextUtils.isEmpty(license_img_url)) {
            bizPhoto.setImageResource(R.mipmap.icon_zhengjian);
        } else {
            // RGB_565 uses two bytes per pixel instead of four, halving the memory of the decoded
            // photo at the cost of transparency.
            Picasso.with(CompleteInfoActivity.this).load(license_img_url).placeholder(R.mipmap.icon_zhengjian).config(Bitmap.Config.RGB_565).into(bizPhoto);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left: //返回
                finish();
                break;
            case R.id.tv02:  //营业执照处理
                // The flag is set before selPic because the upload result arrives much later and
                // upLoadImgFid reads it then to pick the target view.
                uploadHeadImg = false;
                selPic(CompleteInfoActivity.this);
                break;
            case R.id.head_view: //头像处理
                uploadHeadImg = true;
                selPic(CompleteInfoActivity.this);
                break;
            case R.id.exit_account: //退出登录
                final AlertDialog mDialog = new AlertDialog.Builder(CompleteInfoActivity.this).create();
                mDialog.setCanceledOnTouchOutside(true);
                View view = LayoutInflater.from(CompleteInfoActivity.this).inflate(R.layout.exit_accout_dialog, null);
                // show() comes before setContentView because AlertDialog installs its own layout
                // when first shown; setting the custom view afterwards replaces that layout.
                mDialog.show();
                mDialog.setContentView(view);
                mDialog.getWindow().setGravity(Gravity.CENTER);
                WindowManager m = getWindowManager();
                Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
                android.view.WindowManager.LayoutParams p = mDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
                // Dialog width is the screen width in pixels minus 100, e.g. a 1080 px screen
                // gives a 980 px dialog; the height wraps its content.
                p.width = d.getWidth() - 100; // 宽度设置为屏幕宽度减100
                mDialog.getWindow().setLayout(p.width, WindowManager.LayoutParams.WRAP_CONTENT);
                Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
                Button btn_sure = (Button) view.findViewById(R.id.btn_confirm);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
                btn_sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        // The dialog is dismissed before logout, which finishes every activity,
                        // this one included.
                        logout();
                    }
                });
                break;
            case R.id.bigAddressTv:
                showAddressPickerDialog();
                break;
            case R.id.submit_info:
                regUpdateInfo();
                break;

            default:
                break;
        }

    }

    /**
     * 注册后或修改时提交完善信息
     */
    private void regUpdateInfo() {
        // Checks stop at the first empty field with its own toast, so only one message shows at a
        // time: name filled but company blank toasts "请输入企业名称!" and sends nothing. Text comes from
        // the views, while address and image URLs come from currentInfo, since they have no
        // editable field.
        final String uname = textView_name.getText().toString().trim();
        if (TextUtils.isEmpty(uname)) {
            ToastUtil.showShortText("请完善页面显示名称!");
            return;
        }
        final String cname = textView_company_name.getText().toString().trim();
        if (TextUtils.isEmpty(cname)) {
            ToastUtil.showShortText("请输入企业名称!");
            return;
        }
        final String contact = textView_contact_name.getText().toString().trim();
        if (TextUtils.isEmpty(contact)) {
            ToastUtil.showShortText("请输入联系人!");
            return;
        }
        final String telphone = textView_contact_phone.getText().toString().trim();
        if (TextUtils.isEmpty(telphone)) {
            ToastUtil.showShortText("请输入联系电话!");
            return;
        }
        final String introduction = tv_introduction.getText().toString().trim();
        if (TextUtils.isEmpty(introduction)) {
            ToastUtil.showShortText("请输入简介!");
            return;
        }

        // All three address parts are required; they are set only by the picker dialog or, when
        // editing, by the stored values.
        if (TextUtils.isEmpty(currentInfo.getProvince()) || TextUtils.isEmpty(currentInfo.getCity()) || TextUtils.isEmpty(currentInfo.getArea())) {
            ToastUtil.showShortText("请选择省市区信息!");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("name", uname);
        params.put("company_name", cname);
        params.put("contact", contact);
        params.put("phone", telphone);
        params.put("province", currentInfo.getProvince());
        params.put("city", currentInfo.getCity());
        params.put("area", currentInfo.getArea());
        params.put("intro", introduction);

        // Image URLs are sent only when StringUtils.isNotBlank accepts them, so a page without
        // photos posts no image keys at all.
        if (StringUtils.isNotBlank(currentInfo.getHeadImgUrl()))
            params.put("head_img_url", currentInfo.getHeadImgUrl());  //头像地址
        if (StringUtils.isNotBlank(currentInfo.getLicenseImgUrl())) {
            params.put("license_img_url", currentInfo.getLicenseImgUrl());    //营业执照地址
        }

        //注册逻辑
        if (isReg)
            params.put("position", isDealers ? "2" : "1");    //买家或者卖家处理

        // The token travels apart from params; the position key is present only in the
        // registration path, and MyResultCallback gets the text shown while the request runs.
        OKHttpUtils.regUpdateInfo(params, token, new MyResultCallback<JSONObject>(CompleteInfoActivity.this, "正在提交...") {
            @Override
            public void onResponse(JSONObject response) {
                ToastUtil.showShortText("信息提交成功");

                // The stored values are the trimmed strings that were sent, so the next editing
                // session, seeded from preferences, shows what the server accepted.
                SPManager spManager = SPManager.getInstance(CompleteInfoActivity.this);
                spManager.setUserName(uname);
                spManager.setCompanyName(cname);
                spManager.setContact(contact);
                spManager.setPhone(telphone);
                spManager.setProvince(currentInfo.getProvince());
                spManager.setCity(currentInfo.getCity());
                spManager.setArea(currentInfo.getArea());
                spManager.setIntro(introduction);
                spManager.setHeadImgUrl(currentInfo.getHeadImgUrl());
                spManager.setLicenseImgUrl(currentInfo.getLicenseImgUrl());

                // In editing mode the page stays open after success; in registration mode the user
                // type is saved and the flow moves to login and closes this page.
                if (isReg) {
                    spManager.setUserType(isDealers ? "2" : "1");
                    //注册逻辑
                    CompleteInfoActivity.this.startActivity(new Intent(CompleteInfoActivity.this, LoginActivity.class));
                    finish();
                }
            }

            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }
        });
    }

    /**
     * 保存表单数据到当前用户信息
     */
    private void saveLocalForm() {
        // Copies the trimmed text of the five fields into currentInfo, e.g. "  abc  " is stored as
        // "abc"; called from onPause and at the start of selPic. Address and image URLs are left
        // untouched because they never come from these fields.
        final String uname = textView_name.getText().toString().trim();          //个人姓名
        final String cname = textView_company_name.getText().toString().trim();  //公司名称
        final String contact = textView_contact_name.getText().toString().trim(); //联系人
        final String telphone = textView_contact_phone.getText().toString().trim();  //联系人电话
        final String introduction = tv_introduction.getText().toString().trim();

        currentInfo.setName(TextUtils.isEmpty(uname) ? "" : uname);
        currentInfo.setCompany_name(TextUtils.isEmpty(cname) ? "" : cname);
        currentInfo.setContact(TextUtils.isEmpty(contact) ? "" : contact);
        currentInfo.setPhone(TextUtils.isEmpty(telphone) ? "" : telphone);
        currentInfo.setIntro(TextUtils.isEmpty(introduction) ? "" : introduction);
    }

    /**
     * 常规3级联动加载省市县数据
     */
    private void showAddressPickerDialog() {
        // The picker is preset with the current province, city and area so it opens on the present
        // choice; confirming writes all three into currentInfo, where regUpdateInfo checks them.
        final Dialog dialog = new Dialog(CompleteInfoActivity.this);
        View contentView = LayoutInflater.from(CompleteInfoActivity.this).inflate(R.layout.pop_address_picker, null, false);

        AddressPickerView addressPickerView = (AddressPickerView) contentView.findViewById(R.id.apvAddress);
        addressPickerView.setPCAposition(currentInfo.getProvince(), currentInfo.getCity(), currentInfo.getArea());

        addressPickerView.setOnAddressPickerSure(new AddressPickerView.OnAddressPickerSureListener() {
            @Override
            public void onSureClick(String address, String province, String city, String area) {
                // The label is set here because showing a dialog does not pause the activity, so
                // LoadData would not run to refresh it.
                bigAddressTv.setText(address);
                currentInfo.setProvince(province);
                currentInfo.setCity(city);
                currentInfo.setArea(area);
                dialog.dismiss();
            }
        });

        dialog.setContentView(contentView);

        Window dialogWindow = dialog.getWindow();
        // Transparent window background lets the layout's own background show; the window spans
        // the full screen width and sits at the bottom.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams wlp = dialogWindow.getAttributes();
        wlp.width = ScreenSizeUtil.getScreenWidth(CompleteInfoActivity.this);
        wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        dialogWindow.setAttributes(wlp);
        dialog.show();
    }

    //  退出登录
    private void logout() {
        //清除x5内核WebView缓存
        WebView webView = new WebView(CompleteInfoActivity.this);
        // A temporary WebView is made only to call clearCache(true), which clears the app-wide web
        // cache including disk files, and is destroyed at once.
        webView.clearCache(true);
        webView.destroy();

        //1 清空用户信息
        SPManager.getInstance(CompleteInfoActivity.this).userLogout();

        //2 关闭所有页面
        AppManager.getAppManager().finishAllActivity();

        //3 清空购物车
        ShoppingManager.getInstance(CompleteInfoActivity.this).clearGouwuChe();

        //4 到登录页面
        Intent intent = new Intent(this, LoginActivity.class);
        // All other pages were already finished, so the new login page ends up alone in the task
        // once this one finishes.
        startActivity(intent);
        finish();
    }

    //*******************处理图片相关逻辑******************

    /*-------------------------权限检查-------------------------------*/
    private void checkPermission() {
        //Android6.0需要动态获取权限
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23 and later only the missing permissions are requested; if none are missing
            // the chosen action runs at once. Below 23 permissions are granted at install time, so
            // the action runs directly.
            checkRequiredPermission(this);
            if (permissionsList.size() > 0) {
                // The answer arrives in onRequestPermissionsResult under
                // REQUEST_CODE_ASK_PERMISSIONS.
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                permissionNextStep();
            }
        } else {
            permissionNextStep();
        }
    }

    private void permissionNextStep() {
        //这里是权限检查通过后的操作
        if (1 == permissionNextStep) {
            take_pictures();
        } else if (2 == permissionNextStep) {
            sel_pictures();
        }
    }

    //    根据操作类型添加检查的权限
    private void checkRequiredPermission(final Activity activity) {
        // Cleared first so permissions missing in an earlier request are not asked again once
        // granted.
        permissionsList.clear();
        String[] permissionsArray = null;
        if (1 == permissionNextStep) {
            permissionsArray = permissionsSTORAGECAMERA;
        } else if (2 == permissionNextStep) {
            permissionsArray = permissionsSTORAGE;
        }
        // Requires permissionNextStep to be 1 or 2, which both options in selPic set before
        // calling checkPermission; otherwise permissionsArray stays null.
        for (String permission : permissionsArray) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
    }

    /*-------------------------手机相册选择图片-------------------------------*/
    private void sel_pictures() {
        // The picked image comes back as a Uri in onActivityResult under SELECT_PHOTO, where
        // AppUtils.getPath turns it into a file path.
        intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_PHOTO);
    }

    /*-------------------------手机拍照-------------------------------*/
    private void take_pictures() {
        // The camera output needs external storage, so with none mounted the user only sees a
        // toast.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String saveDir = Environment.getExternalStorageDirectory() + "/xingshui";
            File dir = new File(saveDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // The same temp.jpg is reused for every capture; it is deleted and recreated so each
            // capture starts from an empty file.
            takePicFile = new File(saveDir, "temp.jpg");
            if (takePicFile.exists()) {
                takePicFile.delete();
            }
            try {
                takePicFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtil.showShortText("存储设备暂不可用");
                return;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {    //android 7.0文件共享
                uri = FileProvider.getUriForFile(this, "com.quaravik.tuan.fileprovider", takePicFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(takePicFile);
            }
            // With EXTRA_OUTPUT the camera writes the image into takePicFile, so onActivityResult
            // reads that file rather than the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, TAKE_PHOTO);
        } else {
            ToastUtil.showShortText("存储设备暂不可用");
        }
    }

    /*-------------------------选择图片方式-------------------------------*/
    public void selPic(final Activity activity) {
        //选择图片之前，保存表单数据
        saveLocalForm();

        // Each option dismisses the sheet, sets permissionNextStep, then calls checkPermission;
        // that order matters because checkRequiredPermission and permissionNextStep read the
        // field.
        final AlertDialog mDialog = new AlertDialog.Builder(activity).create();
        mDialog.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(activity).inflate(R.layout.select_photo_dialog, null);
        mDialog.show();
        mDialog.setContentView(view);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        WindowManager m = activity.getWindowManager();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = mDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        // The sheet takes the full screen width and wraps its height.
        p.width = d.getWidth(); // 宽度设置为屏幕宽度
        mDialog.getWindow().setLayout(p.width, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
        TextView tv_take_photo = (TextView) view.findViewById(R.id.tv_take_photo);
        TextView tv_phone_photo = (TextView) view.findViewById(R.id.tv_phone_photo);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        tv_take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                permissionNextStep = 1;
                checkPermission();
            }
        });
        tv_phone_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                permissionNextStep = 2;
                checkPermission();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored without a message; both sources feed the same upload, and
        // the image slot is decided later by uploadHeadImg.
        if (resultCode == RESULT_OK) {
            if ((SELECT_PHOTO == requestCode) && (null != data)) {
                picturePath = AppUtils.getPath(this, data.getData());
            } else if (TAKE_PHOTO == requestCode) {
                // takePicFile holds the camera output here, restored in onCreateData if the page
                // was recreated meanwhile.
                picturePath = takePicFile.getPath();
            }
            // An unresolved gallery path ends with a toast and no upload.
            if (TextUtils.isEmpty(picturePath)) {
                ToastUtil.showShortText("选择或拍照失败");
                return;
            }
            upLoadImg(picturePath);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result arrays are empty when the request is interrupted, hence the length check; the
        // action runs only if every result is granted.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults.length > 0) {
            boolean granted = true;
            for (int gr : grantResults) {
                // Check if request is granted or not
                if (gr != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                permissionNextStep();
            } else {
                // canAskAgain stays true only if a rationale may still be shown for every permission
                // still denied. Asking again through checkPermission then makes sense.
                boolean canAskAgain = true;
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        canAskAgain = false;
                    }
                }
                if (canAskAgain) {
                    //拒绝，再次请求
                    showAlertDialog("为了使用相机,需要开启存储和相机权限", "取消", "开启授权", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retrying re-runs checkPermission with the same permissionNextStep,
                            // so only the permissions still missing are requested.
                            checkPermission();
                        }
                    });
                } else {
                    //勾选了 再不询问，自己发送跳转的应用信息界面
                    showAlertDialog("请在-应用设置-权限-中，允许冰团网使用相机和存储权限", "取消", "手动授权", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system details page for this package, e.g. "package:"
                            // followed by getPackageName(); nothing re-runs the photo step on
                            // return, so the user must tap the option again.
                            CompleteInfoActivity.this.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + CompleteInfoActivity.this.getPackageName())));
                        }
                    });
                }
            }
        }
    }

    /*************上传图片相关*********************************************/
    private void upLoadImg(String filePath) {
        // On success the response must hold a "file" object; a non-empty "name" counts as success
        // and its "small" URL becomes the shown image, while an empty name gives a failure toast.
        OKHttpUtils.uploadFile(token, filePath, new MyResultCallback<JSONObject>(this, "上传图片…") {
            @Override
            public void onFail(JSONObject response, int status, String msg) {
                ToastUtil.showShortText(msg);
            }

            @Override
            public void onResponse(JSONObject response) {
                JSONObject jsonObject = response.optJSONObject("file");
                String fileName = jsonObject.optString("name");  //返回查询的image信息
                if (!TextUtils.isEmpty(fileName)) {
                    upLoadImgFid(fileName, jsonObject.optString("small"));
                } else {
                    ToastUtil.showShortText("上传图片失败");
                }
            }
        });
    }

    /**
     * Storing the URL in currentInfo makes the next LoadData keep the new image and lets
     * regUpdateInfo send it, while the view is updated at once as well.
     */
    private void upLoadImgFid(String fid, String imgUrl) {
        //将头像和营业执照图等相关信息返回，显示到相关的位置

        if (uploadHeadImg) { //上传的是头像
            currentInfo.setHeadImgUrl(imgUrl);
            AppUtils.imageShowRound(CompleteInfoActivity.this, imgUrl, R.mipmap.head, imageView_contact_icon);
        } else {
            currentInfo.setLicenseImgUrl(imgUrl);
            //上传执照
            Picasso.with(CompleteInfoActivity.this).load(imgUrl).placeholder(R.mipmap.icon_zhengjian).config(Bitmap.Config.RGB_565).into(bizPhoto);
        }
    }
}
