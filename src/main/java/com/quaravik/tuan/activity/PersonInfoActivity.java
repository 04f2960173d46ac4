/*
 * Shows the signed-in user's account settings page and lets them edit it. Every onResume reloads
 * the profile from the server and fills in the company, contact, phone, address and avatar views.
 * It also stores the address parts and push flags so they can be passed to the edit pages that the
 * row clicks open. Changing the avatar runs through several steps: selPic's dialog sets
 * permissionNextStep, checkPermission requests runtime permissions, and then take_pictures or
 * sel_pictures runs. After that, onActivityResult resolves a local path, upLoadImg uploads the
 * file, and upLoadImgFid saves the returned name to the profile. Logout clears the web cache, the
 * push alias, the session and the cart, closes every activity and opens the login page.
 */
package com.quaravik.tuan.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.util.AppManager;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ShoppingManager;
import com.quaravik.tuan.util.ToastUtil;
import com.tencent.smtt.sdk.WebView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class PersonInfoActivity extends MyBaseActivity implements
		View.OnClickListener {
	/**
	 * 6.0权限相关
	 */
	private final String[] permissionsSTORAGECAMERA = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA };
	/**
	 * Gallery picking (step 2) needs only storage; taking a photo (step 1) uses the two-entry
	 * array above, which adds the camera.
	 */
	private final String[] permissionsSTORAGE = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * Rebuilt by checkRequiredPermission before each request and holds only the permissions not
	 * yet granted, so an empty list means the chosen action can run at once.
	 */
	private ArrayList<String> permissionsList = new ArrayList<>();
	/**
	 * Compared in onRequestPermissionsResult so results from other permission requests are
	 * ignored.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	private ImageView imageView_contact_icon;// 头部联系人图标
	private TextView textView_company_name;// 公司名称
	private TextView textView_contact_name;// 联系人姓名
	private TextView textView_contact_phone;// 联系电话
	private TextView textView_company_address;// 公司详细地址
	// 临时属性
	private Intent intent;

	/**
	 * Last resolved local image path, set in onActivityResult and handed to upLoadImg.
	 */
	private String picturePath;
	/** 地址信息 */
	private String province;
	/**
	 * Province, city, area and detail address are filled from the profile response, joined for
	 * display, and passed unchanged to the address editor; they stay null until a profile with an
	 * address loads.
	 */
	private String city;
	private String area;
	private String address;

	// 退出账号按钮注销
	private Button exit_account;

	/**
	 * Camera output file; it is created before the camera starts and saved by onSaveInstanceState
	 * so its path survives recreation.
	 */
	private File takePicFile;
	/**
	 * 权限通过后的下一步：1 拍照，2 相册
	 */
	private int permissionNextStep;
	/**
	 * 跳转到相机
	 */
	protected static final int TAKE_PHOTO = 101;
	/**
	 * 跳转到图片
	 */
	protected static final int SELECT_PHOTO = 102;
	/**
	 * Shows whether system notifications are enabled for the app.
	 */
	private TextView push_tv;
	/**
	 * Push preference flags start at 1 and are replaced from the profile's push_set; they are
	 * forwarded to the push settings page.
	 */
	private int push_act = 1;
	private int push_order = 1;
	private int push_coupon = 1;

	// 初始化布局文件
	@Override
	public int getBaseLayout() {
		return R.layout.act_account_setting;
	}

	@Override
	public void onCreateData(Bundle savedInstanceState) {
		initView();
		// Restores the camera path so a TAKE_PHOTO result delivered to a recreated page can still
		// locate the photo.
		if (savedInstanceState != null && savedInstanceState.getString("takePicFile") != null) {
			takePicFile = new File(savedInstanceState.getString("takePicFile"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera may outlive this page; the recreated page reads the photo from this path.
		if (takePicFile != null) {
			outState.putString("takePicFile", takePicFile.getPath());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so returning from the system notification settings updates the
		// label.
		push_tv.setText(AppUtils
				.isNotificationEnabled(getApplicationContext()) ? "已开启"
				: "未开启");
		// Reloads without a progress dialog on every resume, so edits made on the pages opened
		// from onClick appear on return.
		LoadData(false);
	}

	/**
	 * 初始化布局
	 */
	public void initView() {
		setTitle("账户设置");
		// 返回键
		addBackListener(this);
		textView_company_name = (TextView) findViewById(R.id.tv00);
		textView_company_address = (TextView) findViewById(R.id.tv01);
		push_tv = (TextView) findViewById(R.id.tv02);
		textView_contact_name = (TextView) findViewById(R.id.tv_name);
		textView_contact_phone = (TextView) findViewById(R.id.phoneNumber);
		imageView_contact_icon = (ImageView) findViewById(R.id.head_view);

		exit_account = (Button) findViewById(R.id.exit_account);
		textView_contact_name.setOnClickListener(this);
		imageView_contact_icon.setOnClickListener(this);
		findViewById(R.id.view3).setOnClickListener(this);
		findViewById(R.id.view4).setOnClickListener(this);
		findViewById(R.id.view5).setOnClickListener(this);
		exit_account.setOnClickListener(this);
		findViewById(R.id.view0).setVisibility(View.VISIBLE);
		findViewById(R.id.img0).setVisibility(View.VISIBLE);
		textView_company_name.setOnClickListener(this);
		textView_company_address.setOnClickListener(this);

	}

	/**
	 * 获取个人信息
	 */
	public void LoadData(boolean showDialog) {
		String token = SPManager.getInstance(this).getUserToken();
		// The loading message is shown only when showDialog is true; failures just toast the
		// server message.
		OKHttpUtils.userinfo(token, 0, new MyResultCallback<JSONObject>(this,
				"正在获取个人信息…", showDialog){
			@Override
			public void onFail(JSONObject response, int errorCode, String msg) {
				ToastUtil.showShortText(msg);
			}

			@Override
			public void onResponse(JSONObject response) {
				// optString returns an empty string for a missing key, so absent fields blank the
				// view instead of throwing.
				textView_company_name.setText(response.optString("title"));
				textView_contact_name.setText(response.optString("name"));
				textView_contact_phone.setText(response.optString("account"));
				String avatar = response.optString("img_url");
				AppUtils.imageShowRound(PersonInfoActivity.this,
						avatar,
						R.mipmap.head,
						imageView_contact_icon);
				JSONObject address_info = response.optJSONObject("address");
				// The address line is rewritten only when a non-empty address object arrives;
				// otherwise the old text and fields remain.
				if (address_info != null && address_info.length() > 0) {
					province = address_info.optString("province");
					city = address_info.optString("city");
					area = address_info.optString("area");
					address = address_info.optString("address");

					String cityStr = city;
					// The province is prefixed only when it differs from the city: province A with
					// city B shows "AB" plus area and detail, while province C with city C shows
					// "C" once.
					if (province != null && !province.equals(city)) {
						cityStr = province + city;
					}
					textView_company_address.setText(cityStr + area + address);
				}
				JSONObject push_info = response.optJSONObject("push_set");
				// optInt yields 0 for a missing key; when push_set is absent or empty, the
				// previous flags are kept.
				if (push_info != null && push_info.length() > 0) {
					push_act = push_info.optInt("activity");
					push_order = push_info.optInt("order");
					push_coupon = push_info.optInt("coupon");
				}
			}
		});
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		// Each row opens its own editor with the current values; edit pages take effect on this
		// screen through the reload in onResume.
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		// The edit extra is 1 here and 2 for the address row, so PersonInfoEditActivity receives a
		// different flag from each row.
		case R.id.tv00: {
			String comname = textView_company_name.getText().toString().trim();
			Intent intent = new Intent(this, PersonInfoEditActivity.class);
			intent.putExtra("name", comname);
			intent.putExtra("edit", 1);
			startActivity(intent);
			break;
		}

		// Sends the raw address parts kept from LoadData, not the joined display text.
		case R.id.tv01: {
			Intent intent = new Intent(this, PersonInfoEditActivity.class);
			intent.putExtra("province", province);
			intent.putExtra("city", city);
			intent.putExtra("area", area);
			intent.putExtra("address", address);
			intent.putExtra("edit", 2);
			startActivity(intent);
			break;
		}

		case R.id.head_view:
			selPic(this);
			break;

		case R.id.tv_name:
			String contactName = textView_contact_name.getText().toString()
					.trim();
			// Reuses the shared intent field, unlike the other rows, which build local intents.
			this.intent = new Intent();
			this.intent.setClass(this, ContactNameActivity.class);
			this.intent.putExtra("contactName", contactName);
			startActivity(this.intent);
			break;

		case R.id.view3:
			Intent intent1 = new Intent(this, ForgetPwdActivity.class);
			intent1.putExtra("fromIndex", 1);// 个人中心来的
			startActivity(intent1);
			break;

		case R.id.view4:
			startActivity(new Intent(this, AddressActivity.class));
			MobclickAgent.onEvent(this, "account_My_shipping_address");
			break;
		case R.id.view5:
			// Hands over the push flags last read from the profile.
			Intent intent2 = new Intent(this, PushSetttingActivity.class);
			intent2.putExtra("activity", push_act);
			intent2.putExtra("order", push_order);
			intent2.putExtra("coupon", push_coupon);
			startActivity(intent2);
			break;
		case R.id.exit_account:

			// show() is called before setContentView so the custom layout replaces the content the
			// dialog installs when first shown; the width is then set to the screen width minus
			// 100 pixels.
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.setCanceledOnTouchOutside(true);
			View view = LayoutInflater.from(this).inflate(
					R.layout.exit_accout_dialog, null);
			mDialog.show();
			mDialog.setContentView(view);
			// 设置Gravity
			mDialog.getWindow().setGravity(Gravity.CENTER);
			// 上面是弹出框的位置，下面是设置宽度
			mDialog.getWindow().setLayout(
					getWindowManager().getDefaultDisplay().getWidth() - 100,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			Button btn_sure = (Button) view.findViewById(R.id.btn_confirm);

			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			// The dialog is dismissed before logout starts the login page and finishes this one.
			btn_sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					logout();
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * 退出登录
	 */
	private void logout() {
		// 先全部退出 完了再登陆
		WebView web = new WebView(this);
		// A temporary WebView is used only to clear the shared web cache (true includes disk
		// files) and is destroyed immediately.
		web.clearCache(true);
		web.destroy();

		MobclickAgent.onEvent(this, "account_Exit_account");
		//取消别名，收不到推送
		PushAgent mPushAgent =  PushAgent.getInstance(this);
		// The alias removed is the stored login phone under the given alias type; the result
		// callback is intentionally empty, so logout continues whether or not removal succeeds.
		mPushAgent.deleteAlias(SPManager.getInstance(this).getLoginPhone(), "BTEG_ACCOUNT", new UTrack.ICallBack() {
			@Override
			public void onMessage(boolean isSuccess, String message) {
			}
		});

		// The session is cleared first, then every tracked activity is finished, the cart is
		// emptied, and the login page is opened before this page finishes.
		SPManager.getInstance(this).userLogout();
		AppManager.getAppManager().finishAllActivity();
		ShoppingManager.getInstance(this).clearGouwuChe();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 检测权限
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void checkPermission() {
		// Below Android 6.0 permissions are granted at install time, so the chosen action runs
		// directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkRequiredPermission(this);
			if (permissionsList.size() > 0) {
				ActivityCompat.requestPermissions(
						this,
						permissionsList.toArray(new String[permissionsList
								.size()]), REQUEST_CODE_ASK_PERMISSIONS);
			} else {
				permissionNextStep();
			}
		} else {
			permissionNextStep();
		}
	}

	private void permissionNextStep() {
		// Any other value, such as the initial 0, runs nothing.
		if (1 == permissionNextStep) {
			take_pictures();
		} else if (2 == permissionNextStep) {
			sel_pictures();
		}
	}

	/**
	 * 遍历权限
	 * 
	 * @param activity
	 */
	private void checkRequiredPermission(final Activity activity) {
		// Cleared first so entries from an earlier request are not asked for again.
		permissionsList.clear();
		String[] permissionsArray = null;
		if (1 == permissionNextStep) {
			permissionsArray = permissionsSTORAGECAMERA;
		} else if (2 == permissionNextStep) {
			permissionsArray = permissionsSTORAGE;
		}
		for (String aPermissionsArray : permissionsArray) {
			if (ContextCompat.checkSelfPermission(activity, aPermissionsArray) != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(aPermissionsArray);
			}
		}
	}

	/**
	 * 相册
	 */
	private void sel_pictures() {
		// Picks any image type; the result comes back under SELECT_PHOTO.
		intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, SELECT_PHOTO);
	}

	/**
	 * 调用系统拍照功能
	 */
	private void take_pictures() {
		String state = Environment.getExternalStorageState();
		// The photo is written to external storage, so capture is refused with a toast unless the
		// storage is mounted.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			// 调用拍照
			String save_dir = Environment.getExternalStorageDirectory() + "/xingshui";
			File file = new File(save_dir);
			if (!file.exists()) {
				file.mkdir();
			}
			// The same temp.jpg is deleted and recreated for each capture, so only the latest
			// photo is kept.
			takePicFile = new File(save_dir, "temp.jpg");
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
			Uri fileUri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				fileUri = FileProvider.getUriForFile(this,
						"com.quaravik.tuan.fileprovider", takePicFile);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}else{
				fileUri =  Uri.fromFile(takePicFile);
			}
			// The camera writes the full image to this URI, which is why onActivityResult reads
			// takePicFile rather than the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,  fileUri);
			startActivityForResult(intent, TAKE_PHOTO);
		} else {
			ToastUtil.showShortText("存储设备暂不可用");
		}
	}

	/**
	 * 获取图片
	 * 
	 * @param activity
	 */
	public void selPic(Activity activity) {
		// Bottom-anchored, full-width chooser with camera, gallery and cancel options; show() is
		// again called before setContentView.
		final AlertDialog mDialog = new AlertDialog.Builder(activity).create();
		mDialog.setCanceledOnTouchOutside(true);
		View view = LayoutInflater.from(activity).inflate(
				R.layout.select_photo_dialog, null);
		mDialog.show();
		mDialog.setContentView(view);
		mDialog.getWindow().setGravity(Gravity.BOTTOM);
		mDialog.getWindow()
				.setLayout(activity.getWindowManager().getDefaultDisplay()
						.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
		TextView tv_take_photo = (TextView) view
				.findViewById(R.id.tv_take_photo);
		TextView tv_phone_photo = (TextView) view
				.findViewById(R.id.tv_phone_photo);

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
				// Records which action checkPermission and onRequestPermissionsResult should
				// continue with once access is granted.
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

	// 调用系统图库后相机后的回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			if (SELECT_PHOTO == requestCode
					&& null != data) {
				// The gallery returns a content URI; AppUtils.getPath turns it into a file path,
				// and an empty result leads to the failure toast below.
				picturePath = AppUtils.getPath(PersonInfoActivity.this, data.getData());
			} else if(TAKE_PHOTO ==requestCode){
				// The camera returns no URI of its own here; the photo sits at the file prepared
				// in take_pictures.
				picturePath = takePicFile.getPath();
			}
			if (TextUtils.isEmpty(picturePath)) {
				ToastUtil.showShortText("选择或拍照失败");
			} else {
				upLoadImg(picturePath);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
			// An empty result array, as when the request is interrupted, does nothing.
			if (grantResults.length > 0) {
				boolean all = true;
				// Every permission in the request must be granted before the action proceeds.
				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED)
						all = false;
				}
				if (all) {
					permissionNextStep();
				} else {
					boolean showRequest = true;// 当被拒绝时，是否要显示弹框询问
					// One denied permission marked "don't ask again" is enough to skip the in-app
					// retry and send the user to the system app settings page instead.
					for (String permission : permissions) {
						// 如果被拒绝不在询问,shouldShowRequestPermissionRationale返回false
						if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
								&& !ActivityCompat
								.shouldShowRequestPermissionRationale(this,
										permission)) {
							// One denied permission with "don't ask again" set sends the user to
							// the system settings page instead of an in-app retry.
							showRequest = false;
						}
					}
					if (showRequest) {// 被拒绝一次，但未选择不再询问
						showAlertDialog("为了使用相机,需要开启存储和相机权限", "取消", "开启授权",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										// Retrying calls checkPermission again, which rebuilds the
										// list of still-missing permissions.
										checkPermission();
									}
								});
					} else {
						showAlertDialog("请在-应用设置-权限-中，允许雪峰网使用相机和存储权限",
								"取消", "手动授权",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										// The package: URI opens this app's own details page in
										// the system settings.
										Uri packageURI = Uri
												.parse("package:"
														+ getPackageName());
										Intent intent = new Intent(
												Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
												packageURI);
										startActivity(intent);
									}
								});
					}
				}
			}
		}
	}

	/**
	 * 上传图片
	 */
	private void upLoadImg(String picturePath){
		String token = SPManager.getInstance(this).getUserToken();
		// First step of the avatar change: the file is uploaded, and on success its server name is
		// passed to upLoadImgFid.
		OKHttpUtils.uploadFile(token, picturePath, new MyResultCallback<JSONObject>(this,"上传图片…") {
			@Override
			public void onFail(JSONObject response, int errorCode, String msg) {
				ToastUtil.showShortText(msg);
			}

			@Override
			public void onResponse(JSONObject response) {
				// The response's file object gives "name", which is sent as the profile field, and
				// "small", which is the URL shown as the new avatar; an empty name counts as a
				// failed upload.
				JSONObject json = response.optJSONObject("file");
				String fileName = json.optString("name");
				if (!TextUtils.isEmpty(fileName)) {
					upLoadImgFid(fileName,json.optString("small"));
				}else{
					ToastUtil.showShortText("上传图片失败");
				}
			}
		});
	}

	/**
	 * 保存用户头像
	 * @param imgUrl 
	 */
	private void upLoadImgFid(String fid,final String imgUrl){
		String token = SPManager.getInstance(this).getUserToken();
		// Second step: updateUserInfo receives the uploaded file name as fid and null in the
		// second argument.
		OKHttpUtils.updateUserInfo(token,null,fid, new MyResultCallback<JSONObject>(this,"修改用户头像…") {
			@Override
			public void onFail(JSONObject response, int errorCode, String msg) {
				ToastUtil.showShortText(msg);
			}

			@Override
			public void onResponse(JSONObject response) {
				// The avatar view changes only after the profile update succeeds and uses the
				// thumbnail URL from the upload response.
				AppUtils.imageShowRound(
						PersonInfoActivity.this,
						imgUrl,
						R.mipmap.head,
						imageView_contact_icon);
			}
		});
	}
	
	
}
