/*
 * Runs the login screen, where one phone field pairs with a second field that switches between
 * password and SMS-code entry, plus a WeChat sign-in button. Password, SMS-code and WeChat logins
 * each send a request through OKHttpUtils with a MyResultCallback. A successful reply goes to
 * handleLoginSuccess, which stores the token and user_info in SPManager and the local database,
 * then opens FirstPageActivity and finishes this screen. The isPassLogin flag is set by
 * changeToPassType and changeToVcodeType and read by submitLogin to pick the request. The WeChat
 * reply comes back later through the static AppUtils.mWxRespListener, which requestWxCode installs
 * and which clears itself after one response.
 */
package com.quaravik.tuan.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.tuan.R;
import com.quaravik.tuan.base.MyBaseActivity;
import com.quaravik.tuan.core.CaptureActivity;
import com.quaravik.tuan.dialog.CustomDialog;
import com.quaravik.tuan.dialog.ServerChocieDialog;
import com.quaravik.tuan.dialog.SingleDialog;
import com.quaravik.tuan.dialog.WxBindDialog;
import com.quaravik.tuan.listener.BooleanResultListener;
import com.quaravik.tuan.listener.WxRespListener;
import com.quaravik.tuan.okhttputil.MyResultCallback;
import com.quaravik.tuan.okhttputil.OKHttpUtils;
import com.quaravik.tuan.payUtil.weixinpay.PayConstant;
import com.quaravik.tuan.util.AppUtils;
import com.quaravik.tuan.util.CountdownHandler;
import com.quaravik.tuan.util.DataBaseHelper;
import com.quaravik.tuan.util.SPManager;
import com.quaravik.tuan.util.ToastUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class LoginActivity extends MyBaseActivity implements View.OnClickListener {

	private Context mContext;
	private EditText editText_login_phone;
	private EditText editText_login_auth_code;
	private ImageView codeImg;
	/**
	 * True means the second field holds a password and false means it holds an SMS code; initView
	 * calls changeToPassType, so the UI starts in password mode to match this default.
	 */
	private boolean isPassLogin = true;
	private View forgetView;
	private TextView vcodeLayout;
	private TextView passLayout;
	private Button btn_send_code;
	/**
	 * Created on the first WeChat tap and reused after that.
	 */
	private IWXAPI mWeixinAPI;
	private TextView tv_yhxy;
    private TextView tv_yszc;
	private int passLoginFailTimes=0;
	private ServerChocieDialog serverChocieDialog;
	private View wxLoginTV;

	@Override
	public int getBaseLayout() {
		return R.layout.act_login;
	}
	@Override
	public void onCreateData(Bundle savedInstanceState) {

		mContext = this;
		initView();

	}
	@Override
	public void onResume() {
		super.onResume();
		// The WeChat button is disabled when tapped and re-enabled only here, so coming back from
		// the WeChat app makes it usable again.
		passLoginFailTimes=0;
        wxLoginTV.setEnabled(true);
//		设置光标位置
        String loginName = SPManager.getInstance(mContext).getLoginPhone();
        if (TextUtils.isEmpty(loginName)) {
            // The delay gives the layout time to settle before the keyboard opens. With no saved
            // phone the phone field gets the keyboard; otherwise the password or code field gets
            // focus and the keyboard.
            myHandler.sendEmptyMessageDelayed(MSG_FOCUS_PHONE, 555);
        }else{
            myHandler.sendEmptyMessageDelayed(MSG_FOCUS_CODE, 555);
        }

	}

	 private void showServerChoiceDialog(){
	        // A new dialog is built on each tap of the version label.
	        serverChocieDialog=new ServerChocieDialog(this);
	        serverChocieDialog.show();
	    }
	 public void initView(){
		 btn_send_code=(Button) findViewById(R.id.btn_send_code);
		 editText_login_phone=(EditText) findViewById(R.id.editText_login_phone);
		 // Bound to the password view, but this same field also takes the SMS code when code mode
		 // is active.
		 editText_login_auth_code=(EditText) findViewById(R.id.editText_login_pwd);
		 vcodeLayout=(TextView) findViewById(R.id.tv00);
		 passLayout=(TextView) findViewById(R.id.tv01);
		 codeImg=(ImageView) findViewById(R.id.img0);
		 forgetView=findViewById(R.id.textView_forget_pwd);
		 wxLoginTV=findViewById(R.id.layout);
		 findViewById(R.id.textView_register_code).setOnClickListener(this);;
		 forgetView.setOnClickListener(this);;
		 wxLoginTV.setOnClickListener(this);
		 findViewById(R.id.btn_login).setOnClickListener(this);
		 vcodeLayout.setOnClickListener(this);
		 passLayout.setOnClickListener(this);
		 btn_send_code.setOnClickListener(this);
		 TextView verTv=(TextView) findViewById(R.id.tv03);
		 verTv.setText(String.format("V:%s", "1.0.2"));
		 // The version label also opens the server choice dialog.
		 verTv.setOnClickListener(this);
		 editText_login_phone.setText(SPManager.getInstance(this).getLoginPhone());
		 // Places the cursor at the start of the prefilled phone number.
		 editText_login_phone.setSelection(0);
		 tv_yhxy = (TextView) findViewById(R.id.tv_yhxy);
		 tv_yszc = (TextView) findViewById(R.id.tv_yszc);
		 tv_yhxy.setOnClickListener(this);
		 tv_yszc.setOnClickListener(this);
		 // Called last because it touches views that must already be bound above.
		 changeToPassType();

	 }

	 @Override
	public void onClick(View v) {

			switch (v.getId()) {
			case R.id.tv00:
				changeToVcodeType();
				break;
			case R.id.tv03:
				showServerChoiceDialog();
				break;
			case R.id.tv01:
				changeToPassType();
				break;
			case R.id.btn_send_code:
//				发送验证码
				String account = editText_login_phone.getText()
						.toString().trim();
				sendCode(account);
				break;
			case R.id.layout:
				// Blocks a second auth request until onResume re-enables the button.
				wxLoginTV.setEnabled(false);
				requestWxCode();
				break;
			case R.id.btn_login:
				submitLogin();
				break;
            case R.id.tv_yhxy:
                //用户协议
                Intent in=new Intent(LoginActivity.this, WebViewActivity.class);
                // The page URL is the API host followed by the page file name, opened in
                // WebViewActivity.
                final String requestUrl = String.format("%s%s", OKHttpUtils.getHost(), "reg_jxs.html");
                in.putExtra("url",requestUrl);
                startActivity(in);
                break;
            case R.id.tv_yszc:
                in=new Intent(LoginActivity.this, WebViewActivity.class);
                final String requestUrl1 = String.format("%s%s", OKHttpUtils.getHost(), "privacypolicy.html");
                in.putExtra("url",requestUrl1);
                startActivity(in);
                break;
			case R.id.textView_register_code:
				gotoRegisterPhone();
			break;
			case R.id.textView_forget_pwd:
				startActivity(new Intent(this,ForgetPwdActivity.class));
			break;
			}
	}


	/**
	 * Switches to SMS-code mode: shows the send button, hides the forgot-password link, swaps the
	 * tab colours and icon, clears the field and sets a numeric keyboard.
	 */
	private  void changeToVcodeType(){
		isPassLogin=false;
		btn_send_code.setVisibility(View.VISIBLE);
		forgetView.setVisibility(View.GONE);
		vcodeLayout.setTextColor(getResources().getColor(R.color.c_title));
		passLayout.setTextColor(getResources().getColor(R.color.text_8C8C8C));
		editText_login_auth_code.setHint("输入验证码");
		codeImg.setBackgroundResource(R.mipmap.vcode);
		// Clearing the field on each switch keeps a typed password from being sent as a code, and
		// a code from being sent as a password.
		editText_login_auth_code.setText(null);
		int inputType=InputType.TYPE_CLASS_NUMBER;
		editText_login_auth_code.setInputType(inputType);
	}
	private  void changeToPassType(){
		isPassLogin=true;
		btn_send_code.setVisibility(View.GONE);
		forgetView.setVisibility(View.VISIBLE);
		vcodeLayout.setTextColor(getResources().getColor(R.color.text_8C8C8C));
		passLayout.setTextColor(getResources().getColor(R.color.c_title));
		editText_login_auth_code.setHint("请输入密码");
		codeImg.setBackgroundResource(R.mipmap.password);
		editText_login_auth_code.setText(null);
		// The PASSWORD variation on the text class masks the typed characters, which the number
		// class used in code mode does not.
		int inputType=InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
		editText_login_auth_code.setInputType(inputType);
	}
	/**
	 * Both values are trimmed. An empty account is checked first; then an empty second field gets
	 * a message that depends on the mode before the matching request is sent.
	 */
	private void submitLogin(){
		final String account = editText_login_phone.getText()
				.toString().trim();
		final String password = editText_login_auth_code.getText()
				.toString().trim();
		if (TextUtils.isEmpty(account)) {
			ToastUtil.showShortText("登陆号码不能为空");
		} else {

			if (isPassLogin) {
				if (TextUtils.isEmpty(password)) {
					ToastUtil.showShortText("密码不能为空");
					return;
				}
				login(account, password);
			}else{
				if (TextUtils.isEmpty(password)) {
					ToastUtil.showShortText("验证码不能为空");
					return;
				}
				vcodelogin(account, password);
			}
		}
	}
    private void requestWxCode(){
        if (mWeixinAPI == null) {
            // The false flag turns off the SDK's signature check, and the client is kept in
            // mWeixinAPI.
            mWeixinAPI = WXAPIFactory.createWXAPI(this,
                    PayConstant.WENXIN_APPID, false);
        }

        if (!mWeixinAPI.isWXAppInstalled()) {
            ToastUtil.showShortText("请下载安装微信");
        } else {
            // Registers the app id, then sends an auth request asking for the user-info scope with
            // a fixed state string.
            mWeixinAPI.registerApp(PayConstant.WENXIN_APPID);
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "bteglogin";
            mWeixinAPI.sendReq(req);
            // The listener is stored in a static AppUtils field so that whatever receives the SDK
            // response can reach this screen.
            AppUtils.mWxRespListener = new WxRespListener() {
                @Override
                public void onResp(BaseResp baseResp) {
                    switch (baseResp.errCode) {
                        case BaseResp.ErrCode.ERR_AUTH_DENIED:
                            ToastUtil.showShortText("微信登录被拒绝");
                            break;
                        case BaseResp.ErrCode.ERR_USER_CANCEL:
                            ToastUtil.showShortText("微信登录被取消");
                            break;
                        case BaseResp.ErrCode.ERR_OK:
                            // On ERR_OK the reply is cast to SendAuth.Resp to read the one-time
                            // code; an empty code gets the generic error toast instead of a server
                            // call.
                            SendAuth.Resp auth = ((SendAuth.Resp) baseResp);
                            String code = auth.code;
                            if (TextUtils.isEmpty(code)) {
                                ToastUtil.showShortText("微信登录发送未知错误");
                                break;
                            }
                            wxLogin(code);
                            break;
                        default:
                            ToastUtil.showShortText("微信登录发送未知错误");
                            break;
                    }
                    // Cleared after every outcome, so one listener handles at most one response.
                    AppUtils.mWxRespListener =null;
                }
            };
        }
    }
	/**
	 * On API 23 and above the camera permission is checked at runtime; below that it is granted at
	 * install, so the scanner opens directly.
	 */
	private void checkPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
			} else {
				startActivity(new Intent(this, CaptureActivity.class));
			}
		}else{
			startActivity(new Intent(this, CaptureActivity.class));
		}
	}
	private void gotoRegisterPhone(){
		startActivity(new Intent(this,RegisterPhoneActivity.class));
	}
	/**
	 * Matched against requestCode in onRequestPermissionsResult.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	private final int MSG_FOCUS_PHONE = 0;
	private final int MSG_FOCUS_CODE =1;
	/**
	 * Field initialisers run while the activity is built on the main thread, so this Handler posts
	 * to the UI looper; dispatchMessage sees every message sent to it.
	 */
	private Handler myHandler =new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
				case MSG_FOCUS_PHONE:
                   // Only the keyboard is shown here; the code case below also calls requestFocus
                   // first.
                   showKeyboard(editText_login_phone);
					break;
                case MSG_FOCUS_CODE:
                    editText_login_auth_code.requestFocus();
                    showKeyboard(editText_login_auth_code);
                    break;
			}
		}
	};
	//------------串接口
	// 登陆并获取token
	public void login(final String account,final String password) {
		// A null response is ignored silently, and failures go to handleError with no WeChat code.
		OKHttpUtils.login(account, password,
				new MyResultCallback<JSONObject>(LoginActivity.this, "正在登录…") {

					@Override
					public void onResponse(JSONObject response) {

						if(response==null) return;
						handleLoginSuccess(response, account);
					}

					@Override
					public void onFail(JSONObject response, int error,
									   String msg) {
						handleError(null, response, error, msg);
					}
				});
	}
	public void vcodelogin(final String account,final String vcode) {
		// Besides the account and code, this request sends the device token from
		// AppUtils.getPhoneToken.
		OKHttpUtils.vcodelogin(account, vcode,AppUtils.getPhoneToken(mContext),
				new MyResultCallback<JSONObject>(LoginActivity.this, "正在登陆…") {

					@Override
					public void onResponse(JSONObject response) {

						if(response==null) return;
						handleLoginSuccess(response, account);
					}

					@Override
					public void onFail(JSONObject response, int error,
									   String msg) {
						handleError(null, response, error, msg);
					}
				});
	}
	private void wxLogin(final String wxCode) {
		OKHttpUtils.wxLogin(wxCode,AppUtils.getPhoneToken(mContext),
				new MyResultCallback<JSONObject>(LoginActivity.this, "正在登陆…") {

			@Override
			public void onFail(JSONObject response, int error,
							   String msg) {

				handleError(wxCode, response, error, msg);
			}
			@Override
			public void onResponse(JSONObject response) {
				if(response==null) return;
				// An empty openid is treated as a finished login. A non-empty openid means the
				// WeChat account is not yet bound, so the bind dialog opens, and whatever result
				// it reports restarts auth through requestWxCode.
				String openId =response.optString("openid");
				if(TextUtils.isEmpty(openId)){
					// The literal "wxLogin" is passed as the account, so that string is what gets
					// saved as the login name.
					handleLoginSuccess(response,"wxLogin");
				}else{
					ToastUtil.showShortText("您暂未绑定微信号");
					WxBindDialog dialog =new WxBindDialog(LoginActivity.this);
					dialog.showWithWxCode(openId);
					dialog.addListener(new BooleanResultListener() {
						@Override
						public void result(boolean result) {
							requestWxCode();
						}
					});
				}
			}
		});
	}
	private void handleError(final String wxCode,JSONObject response, int error,
			String msg) {
		// Error code 3015 gets a modal dialog with a single dismiss button; every other code just
		// shows the server message as a toast.
		if (error == 3015) {

			SingleDialog dialog =new SingleDialog(this);
			dialog.getMsgTextView().setText("账号出现错误，请联系管理员");
			final SingleDialog finalDialog = dialog;
			dialog.getLeftBtn("我知道了").setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finalDialog.dismiss();
				}
			});
			dialog.show();

		} else {
			ToastUtil.showShortText(msg);
		}
	}

	//登陆成功，保存用户信息
	private void handleLoginSuccess(JSONObject response,String account){
		// optString returns an empty string for a missing key, so absent fields are saved as empty
		// strings rather than null.
		String zsession = response.optString("token");
		JSONObject userInfo = response.optJSONObject("user_info");
		String name = userInfo.optString("name");
		String company_name = userInfo.optString("company_name");
		String contact = userInfo.optString("contact");
		String phone = userInfo.optString("phone");
		String province = userInfo.optString("province");
		String city = userInfo.optString("city");
		String area = userInfo.optString("area");
		String intro = userInfo.optString("intro");
		String head_img_url = userInfo.optString("head_img_url");
		String license_img_url = userInfo.optString("license_img_url");
		String user_type = userInfo.optString("position");
		SPManager spManager = SPManager.getInstance(LoginActivity.this);
		// Token, display name and account are saved together; the remaining profile fields follow
		// one setter at a time.
		spManager.saveLoginData(zsession,name, account);
		spManager.setCompanyName(company_name);
		spManager.setContact(contact);
		spManager.setPhone(phone);
		spManager.setProvince(province);
		spManager.setCity(city);
		spManager.setArea(area);
		spManager.setIntro(intro);
		spManager.setHeadImgUrl(head_img_url);
		spManager.setLicenseImgUrl(license_img_url);
		spManager.setUserType(user_type);
		DataBaseHelper dbHelper = new DataBaseHelper(this);
		// Also records the account and token in the local database, with the final true flag
		// passed as-is.
		dbHelper.addNewIfExcite(account, zsession, name,true);
		ToastUtil.showShortText("登录成功");
		startActivity(new Intent(mContext, FirstPageActivity.class));
		// Finishing here means the back button will not return to the login screen.
		finish();
	}

	private void loginFailDialog(String msg){
		CustomDialog dialog=new CustomDialog(this);
		if(TextUtils.isEmpty(msg)){
			dialog.getMsgTextView().setText("您是否忘记了密码？");
		}else{
			// The server message is placed on its own line above the forgot-password question;
			// with no message only the question is shown.
			dialog.getMsgTextView().setText(msg+"\n您是否忘记了密码？");
		}
		dialog.show();
		final CustomDialog finalDialog = dialog;
		dialog.getLeftBtn("取消").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finalDialog.dismiss();
			}
		});
		dialog.getRightBtn("忘记密码").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finalDialog.dismiss();
				startActivity(new Intent(LoginActivity.this,ForgetPwdActivity.class));
			}
		});
	}

	/**
	 * Branches on check_status. check_fail opens RegisterMsgActivity with the uid; check_black
	 * only shows a toast and stays on this screen; any other value, including empty, saves the
	 * address and status and goes to the first page.
	 */
	private void getUserInfo(final String uid,final String token){
		MyResultCallback<JSONObject> callback = new MyResultCallback<JSONObject>(
				this, "获取用户信息") {

			@Override
			public void onFail(JSONObject response, int status, String msg) {
				ToastUtil.showShortText(msg);
			}

			@Override
			public void onResponse(JSONObject result) {
				String check_status = result.optString("check_status");
				if("check_fail".equals(check_status)){

					// 审核不通过
					ToastUtil.showShortText("审核不通过");
					Intent intent =new Intent(LoginActivity.this,RegisterMsgActivity.class);
					intent.putExtra("userId", uid);
					startActivity(intent);

				}else if("check_black".equals(check_status)){
					ToastUtil.showShortText("您已被加入黑名单");
				} else{
					ToastUtil.showShortText("登陆成功");
					SPManager spManager = SPManager.getInstance(LoginActivity.this);
					final JSONObject jsonObject = result.optJSONObject("address_default");
					// 保存地址信息
					if(jsonObject!=null){
						spManager.saveAddressInfo(jsonObject.toString());
					}
					spManager.saveUserCheckPass(check_status);
					startActivity(new Intent(LoginActivity.this, FirstPageActivity.class));
					finish();

				}
			}

		};
		// The token is sent with a second argument of 0.
		OKHttpUtils.userinfo(token,0, callback);
	}

	//------------ 串接口End
	// ----------验证码----------
	private void sendCode(String account) {
		// The number is checked locally before any request is sent, so an invalid number never
		// reaches the server.
		if(!AppUtils.isValidMobileInChina(account)){
            ToastUtil.showShortText("请输入正确的手机号码");
			return;
		}
		OKHttpUtils.sendCode(1, account, new MyResultCallback<JSONObject>(LoginActivity.this, "正在发送…") {
			@Override
			public void onResponse(JSONObject  response) {
				// The countdown starts only after the server confirms the send; 60*1000 gives
				// 60000 ms, which keeps the button locked for one minute.
				CountdownHandler.start(LoginActivity.this, 60*1000, countdownHandlerCallBreak);

				ToastUtil.showShortText("验证码发送成功");
				editText_login_auth_code.requestFocus();
				showKeyboard(editText_login_auth_code);

			}

			@Override
			public void onFail(JSONObject response, int status, String msg) {
				ToastUtil.showShortText(msg);
			}
		});
	}

	CountdownHandler.CountdownHandlerCallBreak countdownHandlerCallBreak = new CountdownHandler.CountdownHandlerCallBreak() {

		@Override
		public void onCountdownStart() {

			btn_send_code.setTextColor(LoginActivity.this.getResources().getColor(R.color.white));
			btn_send_code.setBackgroundDrawable(LoginActivity.this.getResources().getDrawable(R.drawable.send_code_wait));
			btn_send_code.setEnabled(false);

		}
		@Override
		public void onCountdownUpData(long msUntilFinished) {
			// Integer division gives whole seconds, for example 45300 ms left shows as 45.
			btn_send_code.setText("重新发送(" + msUntilFinished / 1000 + ")");
			btn_send_code.setTextColor(LoginActivity.this.getResources().getColor(R.color.white));
			btn_send_code.setBackgroundDrawable(LoginActivity.this.getResources().getDrawable(R.drawable.send_code_wait));
			btn_send_code.setEnabled(false);
		}

		@Override
		public void onCountdownEnd() {
			btn_send_code.setText("获取验证码");
			btn_send_code.setTextColor(LoginActivity.this.getResources().getColor(R.color.c_title));
			btn_send_code.setBackgroundDrawable(LoginActivity.this.getResources().getDrawable(R.drawable.btn_get_code));
			// Restores the idle colours and background and re-enables sending.
			btn_send_code.setEnabled(true);
		}
	};
	// ---------End--------------

	@Override
	protected void showAlertDialog(String msg,String cancel,String ok,final DialogInterface.OnClickListener listener){
		// The negative button has a null listener, so it only dismisses the dialog; the positive
		// button runs the caller's listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系统提示");
		builder.setMessage(msg);

		builder.setPositiveButton(ok,listener);
		builder.setNegativeButton(cancel,null);

		builder.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS:
				// An empty result array happens when the permission request is interrupted, so
				// nothing is done.
				if (grantResults.length == 0) {
					break;
				}
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startActivity(new Intent(this, CaptureActivity.class));
				} else {
					// A false rationale after a denial means the user blocked future prompts, so
					// the dialog sends them to the app's settings page. A true rationale offers to
					// ask again through checkPermission.
					boolean shouldShowRequestPermissionRationale= ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
					if(!shouldShowRequestPermissionRationale){
//						用户选择不在弹出,或者已经禁止，需要用户去手动设置开启权限
						showAlertDialog("请在-应用设置-权限-中，允许冰团网使用存储相机权限扫描二维码", "取消", "手动授权", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The package URI points the settings intent at this app's own
								// details page.
								Uri packageURI = Uri.parse("package:" + LoginActivity.this.getPackageName());
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
								startActivity(intent);
							}
						});
					}else{
//						可以再次请求
						showAlertDialog("需要扫描二维码,请开启相机权限", "取消", "开启授权", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								checkPermission();
							}
						});

					}

				}
				break;
		}
	}
}
