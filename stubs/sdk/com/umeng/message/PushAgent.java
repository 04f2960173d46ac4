// Stand-in for Umeng push's com.umeng.message.PushAgent (the SDK is not served). There is no push
// service here: the device token is made on the device and kept in SharedPreferences, aliases are
// kept there too, and the display settings are only held.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.security.SecureRandom;

public class PushAgent {

    private static final String PREFS = "umeng_push_stand_in";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_ALIAS = "alias_";

    private static PushAgent instance;

    private final SharedPreferences prefs;
    private int muteDurationSeconds;
    private int displayNotificationNumber;
    private UmengNotificationClickHandler notificationClickHandler;

    private PushAgent(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * One agent per app, whatever context asks.
     */
    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    /**
     * Answers at once with this device's token, made the first time and kept afterwards.
     */
    public void register(IUmengRegisterCallback callback) {
        String token = prefs.getString(KEY_DEVICE_TOKEN, null);
        if (TextUtils.isEmpty(token)) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString(KEY_DEVICE_TOKEN, token).commit();
        }
        if (callback != null) {
            callback.onSuccess(token);
        }
    }

    /**
     * The kept device token, "" before register has made one.
     */
    public String getRegistrationId() {
        return prefs.getString(KEY_DEVICE_TOKEN, "");
    }

    /**
     * Keeps alias as this device's alias of the given type.
     */
    public void setAlias(String alias, String aliasType, UTrack.ICallBack callBack) {
        boolean ok = !TextUtils.isEmpty(alias) && !TextUtils.isEmpty(aliasType);
        if (ok) {
            prefs.edit().putString(KEY_ALIAS + aliasType, alias).commit();
        }
        if (callBack != null) {
            callBack.onMessage(ok, ok ? "success" : "alias or alias type is empty");
        }
    }

    /**
     * Drops alias when it is the kept alias of the given type.
     */
    public void deleteAlias(String alias, String aliasType, UTrack.ICallBack callBack) {
        String key = KEY_ALIAS + aliasType;
        boolean ok = !TextUtils.isEmpty(alias) && alias.equals(prefs.getString(key, null));
        if (ok) {
            prefs.edit().remove(key).commit();
        }
        if (callBack != null) {
            callBack.onMessage(ok, ok ? "success" : "alias not set");
        }
    }

    public void setMuteDurationSeconds(int seconds) {
        muteDurationSeconds = seconds;
    }

    public void setDisplayNotificationNumber(int number) {
        displayNotificationNumber = number;
    }

    /**
     * Counts the app start in the real service; nothing is sent here.
     */
    public void onAppStart() {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }
}
