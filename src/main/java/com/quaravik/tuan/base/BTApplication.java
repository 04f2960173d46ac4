/*
 * Sets up process-wide services when the app starts and routes push-notification taps into
 * FirstPageActivity. onCreate installs a crash handler that shows ErrorShowActivity and kills the
 * process. It then reads the current process name and starts only what that process needs: the
 * WeChat API, Umeng push and X5 in the main process, X5 alone in ":webview", and Umeng push alone
 * in ":channel". Notification taps go through one handler that reads the "key", "value" and
 * "extension" extras and turns them into a pageIndex or URL extra. getInstance relies on the
 * constructor having run.
 */
package com.quaravik.tuan.base;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quaravik.tuan.activity.ErrorShowActivity;
import com.quaravik.tuan.activity.FirstPageActivity;
import com.quaravik.tuan.payUtil.weixinpay.PayConstant;
import com.quaravik.tuan.util.KbLog;
import com.quaravik.tuan.util.SPManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Map;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.json.JSONException;
import org.json.JSONObject;

public class BTApplication extends Application {

	/**
	 * Set in the constructor, so it is null only before the framework has created the Application.
	 */
	private static BTApplication mApp;
	/**
	 * Crash handler for every thread once onCreate installs it; it never returns to the crashed
	 * code because it ends by killing the process.
	 */
	Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			String info = null;
			ByteArrayOutputStream baos = null;
			PrintStream printStream = null;
			try {
				// Captures the full stack trace as text; if this fails, info stays null and the
				// activity receives a null "info" extra.
				baos = new ByteArrayOutputStream();
				printStream = new PrintStream(baos);
				ex.printStackTrace(printStream);
				byte[] data = baos.toByteArray();
				info = new String(data);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (printStream != null) {
						printStream.close();
					}
					if (baos != null) {
						baos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			KbLog.e("info" + info);
			Intent intent = new Intent(getApplicationContext(),
					ErrorShowActivity.class);
			intent.putExtra("info", info);
			// NEW_TASK is required because this starts an activity from the Application context,
			// not from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// Killing the process right after startActivity means the error screen comes up in a
			// fresh process.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	};

	public BTApplication() {
		mApp = this;
	}

	public static BTApplication getInstance() {
		return mApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(handler);
		// Each process declared for the app runs this onCreate, so the name decides which SDKs to
		// start; an empty, null or unlisted name gets only the crash handler.
		String curProcessName = getProcessName(this, android.os.Process.myPid());
		if (!TextUtils.isEmpty(curProcessName)){
			if (curProcessName.equals("com.quaravik.tuan")){
				registerWeixin();
				initPush();
				initX5();
			}else if (curProcessName.equals("com.quaravik.tuan:webview")){
				initX5();
			}else if (curProcessName.equals("com.quaravik.tuan:channel")){
				initUMPush();
			}
		}
	}

	/**
	 * 注册微信
	 */
	private void registerWeixin() {
		IWXAPI wxapi = WXAPIFactory.createWXAPI(this, PayConstant.WENXIN_APPID, false);
		wxapi.registerApp(PayConstant.WENXIN_APPID);

	}

	private void initPush() {
		initUMPush();
	}

	//友盟推送
	private void initUMPush() {
		UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE,
				"YOUR_UMENG_APPKEY");

		//小米通道
		MiPushRegistar.register(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
		//华为通道
		HuaWeiRegister.register(this);
		//OPPO通道
		OppoRegister.register(this, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET");

		final PushAgent mPushAgent = PushAgent.getInstance(this);

		// 静默时长，单位为秒
		mPushAgent.setMuteDurationSeconds(6);
		// 显示通知的个数
		mPushAgent.setDisplayNotificationNumber(3);
		mPushAgent.register(new IUmengRegisterCallback() {
			@Override
			public void onSuccess(String deviceToken) {
				// On success, binds the device to the stored login phone as alias of type
				// "BTEG_ACCOUNT"; with no stored phone no alias is set.
				KbLog.e("deviceToken="+deviceToken);
				//注册成功会返回device token
				//alias是当前用户的登录手机号
				String alias_type = "BTEG_ACCOUNT";
				SPManager spManager = SPManager.getInstance(getApplicationContext());
				String alias = spManager.getLoginPhone();
				if (!TextUtils.isEmpty(alias)){
					PushAgent mPushAgent = PushAgent.getInstance(getApplicationContext());
					mPushAgent.setAlias(alias, alias_type, new UTrack.ICallBack() {
						@Override
						public void onMessage(boolean b, String s) {

						}
					});
				}

			}

			@Override
			public void onFailure(String s, String s1) {
				KbLog.e("注册失败：-------->  " + "s:" + s + ",s1:" + s1);
			}

		});

		mPushAgent.onAppStart();


		//创建一个用于接收通知之后的操作的Handler
		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
			@Override
			public void launchApp(Context context, UMessage msg) {
				handleMsg(context, msg);
			}

			@Override
			public void openUrl(Context context, UMessage msg) {
				handleMsg(context, msg);
			}

			@Override
			public void openActivity(Context context, UMessage msg) {
				handleMsg(context, msg);
			}

			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				handleMsg(context, msg);
			}

			// Every tap type lands here, and any missing or empty extra falls back to the default
			// launch. For example, key "open_activity", value "order_detail" and extension
			// {"orderid":"A1","type":2} opens pageIndex 3 with orderId "A1" and type 2. The same
			// tap without an orderid, or with extension JSON that fails to parse, opens pageIndex
			// 1, because optString returns "" for a missing field.
			private void handleMsg(Context context, UMessage msg){
				Map<String,String> extra = msg.extra;
				if (extra==null||extra.size()==0){
					super.launchApp(context, msg);
					return;
				}
				String key = extra.get("key");
				if (TextUtils.isEmpty(key)){
					super.launchApp(context, msg);
					return;
				}
				String value = extra.get("value");
				if (TextUtils.isEmpty(value)){
					super.launchApp(context, msg);
					return;
				}
				// Routes to pageIndex 1 (order home), 2 (coupons) or 3 (order detail), or passes
				// the URL as "h5_url"; any unknown key or value falls back to the default launch.
				if ("go_url".equals(key)){
					//打开网页
					openNewTask();
					Intent in = new Intent();
					in.setClass(BTApplication.this, FirstPageActivity.class);
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					in.putExtra("h5_url", value);
					context.startActivity(in);
				}else if ("open_activity".equals(key)){
					if ("order_detail".equals(value)){//打开订单详情界面
						openNewTask();
						Intent in = new Intent();
						in.setClass(BTApplication.this, FirstPageActivity.class);
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Object extensionObj = extra.get("extension");
						String orderId = null;
						int type = 0;
						// The extension may arrive as a parsed JSONObject or as JSON text; both
						// yield the same orderid and type.
						if (extensionObj instanceof JSONObject){
							JSONObject jsonObject = (JSONObject)extensionObj;
							orderId = jsonObject.optString("orderid");
							type = jsonObject.optInt("type");
						}else if (extensionObj instanceof String){
							String stringObj = (String)extensionObj;
							try {
								JSONObject jsonObject = new JSONObject(stringObj);
								orderId = jsonObject.optString("orderid");
								type = jsonObject.optInt("type");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if (TextUtils.isEmpty(orderId)){
							//订单首页
							in.putExtra("pageIndex",1);
						}else {
							in.putExtra("pageIndex",3);
							in.putExtra("orderId",orderId);
							in.putExtra("type",type);
						}
						context.startActivity(in);
					}else if ("coupon".equals(value)){//打开优惠券界面
						openNewTask();
						Intent in = new Intent();
						in.setClass(BTApplication.this, FirstPageActivity.class);
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						in.putExtra("pageIndex",2);
						context.startActivity(in);
					}else if ("order".equals(value)){//打开订单首页界面
						openNewTask();
						Intent in = new Intent();
						in.setClass(BTApplication.this, FirstPageActivity.class);
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						in.putExtra("pageIndex",1);
						context.startActivity(in);
					}else {
						super.launchApp(context, msg);
					}
				}else {
					super.launchApp(context, msg);
				}
			}
		};

		mPushAgent.setNotificationClickHandler(notificationClickHandler);
	}

	private void openNewTask() {
	}

	/**
	 * Pre-initialises the X5 core only if it is not yet ready, then leaves the full environment
	 * setup to AdvanceLoadX5Service.
	 */
	private void initX5() {
		if (!QbSdk.isTbsCoreInited()) {
			QbSdk.preInit(getApplicationContext(), null);
		}
		Intent intent = new Intent(this, AdvanceLoadX5Service.class);
		startService(intent);
	}

	/**
	 * Reads the first line of /proc/<own pid>/cmdline; trim also strips the trailing NUL bytes,
	 * since they are below the space character. Any failure, including an empty file that makes
	 * readLine return null, is caught and gives null.
	 */
	public static String getProcessName(Context cxt, int pid) {
		String processName = null;
		try {
			File file = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
			BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
			processName = mBufferedReader.readLine().trim();
			mBufferedReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return processName;
	}


	/**
	 * Started, never bound (onBind returns null), so that initX5Environment runs in a service's
	 * onCreate.
	 */
	public static class AdvanceLoadX5Service extends Service {

		QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

			@Override
			public void onViewInitFinished(boolean arg0) {

			}

			@Override
			public void onCoreInitFinished() {

			}
		};

		@Nullable
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			initX5();
		}

		private void initX5() {
			QbSdk.initX5Environment(getApplicationContext(), cb);
		}

	}
}
