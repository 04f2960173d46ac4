/*
 * Persists the logged-in user's session and profile values in one private SharedPreferences file,
 * reached through a single lazily created instance. Every setter writes with commit(), so the
 * value is on disk when the call returns. Most getters read straight from the file with a default.
 * The token, account and audit code are also held in fields after the first read or write.
 * userLogout wipes the file and those fields together, so later reads fall back to their defaults.
 */
package com.quaravik.tuan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quaravik.tuan.base.BTApplication;

public class SPManager {

    private SharedPreferences shp;
    /**
     * Single shared instance, created by whichever getInstance overload runs first; a Context
     * passed on later calls is ignored.
     */
    private static SPManager sharedp;

    private final String APPNAME = "xingshui"; //SP文件名


    public final String USER_NAME = "user_name"; //用户名
    public final String LOGIPhone = "loginname"; //登录用户名
    public final String AddressInfoDefault = "Address_Info_Default"; //用户地址
    public final String PAYTYPE = "pay_type"; //支付类型
    public final String USERTOKEN = "userToken";
    public final String UserCheckPass = "userCheckPass"; //是否审核通过
    private static final String COMPANY_NAME = "COMPANY_NAME";
    private static final String CONTACT = "CONTACT";
    private static final String PHONE = "PHONE";
    private static final String PROVINCE = "PROVINCE";
    private static final String CITY = "CITY";
    private static final String AREA = "AREA";
    private static final String INTRO = "INTRO";
    private static final String HEAD_IMG_URL = "HEAD_IMG_URL";
    private static final String LICENSE_IMG_URL = "LICENSE_IMG_URL";
    private static final String USER_TYPE = "USER_TYPE";
    /**
     * In-memory copies of the token and account; null or empty means the next getter reloads them
     * from the file.
     */
    private String userToken;
    private String userAccount;

    /**
     * Cached audit code from 1 to 4, derived from the stored check status; -1 means unknown or not
     * yet derived.
     */
    private int audittype = -1;

    public static SPManager getInstance(Context context) {
        if (sharedp == null) {
            sharedp = new SPManager(context);
        }
        return sharedp;
    }

    /**
     * Uses the application object from BTApplication as the Context, for callers that have none.
     */
    public static SPManager getInstance() {
        if (sharedp == null) {
            sharedp = new SPManager(BTApplication.getInstance());
        }
        return sharedp;
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private SPManager(Context context) {
        shp = context.getSharedPreferences(APPNAME,
                Context.MODE_PRIVATE);
    }

    //=====PayType
    public void savePayType(int payType) {
        shp.edit().putInt(PAYTYPE, payType).commit();
    }

    /**
     * Returns 0 when no pay type was ever saved.
     */
    public int getPayType() {
        return shp.getInt(PAYTYPE, 0);
    }//=====/PayType

    //=====loginData
    public void saveLoginData(String userToken, String userName, String userAccount) {
        // The fields are set before writing so that getUserToken and getLoginPhone return the new
        // values without a file read; the three keys share one editor, so they are committed
        // together.
        this.userToken = userToken;
        this.userAccount = userAccount;
        SharedPreferences.Editor edit = shp.edit();
        edit.putString(USERTOKEN, userToken);
        edit.putString(USER_NAME, userName);
        edit.putString(LOGIPhone, userAccount);
        edit.commit();
    }

    public String getUserName() {
        return shp.getString(USER_NAME, "");
    }

    public void setUserName(String userName) {
        shp.edit().putString(USER_NAME, userName).commit();
    }

    public String getLoginPhone() {
        // An empty cached account counts as missing, so the file is reread; with no stored value
        // the result is null, unlike getUserName, which defaults to an empty string.
        if (null == userAccount || 0 == userAccount.length()) {
            userAccount = shp.getString(LOGIPhone, null);
        }
        return userAccount;
    }

    public void setLoginPhone(String userAccount) {
        this.userAccount = userAccount;
        shp.edit().putString(LOGIPhone, userAccount).commit();
    }

    public String getUserToken() {
        // Works like getLoginPhone, using TextUtils.isEmpty; returns null until a token has been
        // saved.
        if (TextUtils.isEmpty(userToken)) {
            userToken = shp.getString(USERTOKEN, null);
        }
        return userToken;
    }//=====/loginData


    //=====userAddress
    public void saveAddressInfo(String address) {
        shp.edit().putString(AddressInfoDefault, address).commit();
    }

    public String getAddressInfo() {
        // Defaults to null, not an empty string, when no address was saved.
        return shp.getString(AddressInfoDefault, null);
    }

    public String getCompanyName() {
        return shp.getString(COMPANY_NAME, "");
    }

    public void setCompanyName(String companyName) {
        shp.edit().putString(COMPANY_NAME, companyName).commit();
    }

    public String getContact() {
        return shp.getString(CONTACT, "");
    }

    public void setContact(String contact) {
        shp.edit().putString(CONTACT, contact).commit();
    }

    public String getPhone() {
        return shp.getString(PHONE, "");
    }

    public void setPhone(String phone) {
        shp.edit().putString(PHONE, phone).commit();
    }

    public String getProvince() {
        return shp.getString(PROVINCE, "");
    }

    public void setProvince(String province) {
        shp.edit().putString(PROVINCE, province).commit();
    }

    public String getCity() {
        return shp.getString(CITY, "");
    }

    public void setCity(String city) {
        shp.edit().putString(CITY, city).commit();
    }

    public String getArea() {
        return shp.getString(AREA, "");
    }

    public void setArea(String area) {
        shp.edit().putString(AREA, area).commit();
    }

    public String getIntro() {
        return shp.getString(INTRO, "");
    }

    public void setIntro(String intro) {
        shp.edit().putString(INTRO, intro).commit();
    }

    public String getHeadImgUrl() {
        return shp.getString(HEAD_IMG_URL, "");
    }

    public void setHeadImgUrl(String headImgUrl) {
        shp.edit().putString(HEAD_IMG_URL, headImgUrl).commit();
    }

    public String getLicenseImgUrl() {
        return shp.getString(LICENSE_IMG_URL, "");
    }

    public void setLicenseImgUrl(String licenseImgUrl) {
        shp.edit().putString(LICENSE_IMG_URL, licenseImgUrl).commit();
    }

    public void setUserType(String type) {
        shp.edit().putString(USER_TYPE, type).commit();
    }

    public String getUserType() {
        return shp.getString(USER_TYPE, "");
    }

    public void saveUserCheckPass(String checkPass) {
        shp.edit().putString(UserCheckPass, checkPass).commit();
        // The code is recomputed on every save, so it matches the status just written; for example
        // "check_fail" gives 3 and any unlisted string gives -1.
        if ("check_waiting".equals(checkPass)) {
            audittype = 1;
        } else if ("check_pass".equals(checkPass)) {
            audittype = 2;
        } else if ("check_fail".equals(checkPass)) {
            audittype = 3;
        } else if ("check_black".equals(checkPass)) {
            audittype = 4;
        } else {
            audittype = -1;
        }
    }

    public String getUserCheckPass() {
        return shp.getString(UserCheckPass, null);
    }

    /**
     * "check_waiting"/"check_pass"/"check_fail"/"check_black"
     * 1				/2    			/3				/4
     */
    public int getAudittype() {
        // Only -1 triggers a reread, so after a process restart the code is rebuilt from the file;
        // a missing or unknown status stays -1 and is reread on every call.
        if (-1 == audittype) {
            String checkPass = getUserCheckPass();

            if ("check_waiting".equals(checkPass)) {
                audittype = 1;
            } else if ("check_pass".equals(checkPass)) {
                audittype = 2;
            } else if ("check_fail".equals(checkPass)) {
                audittype = 3;
            } else if ("check_black".equals(checkPass)) {
                audittype = 4;
            } else {
                audittype = -1;
            }
        }
        return audittype;
    }//=====/userAddress

    /**
     * Clears every key in the file, including pay type, address and profile fields, not only login
     * data; the in-memory token, account and audit code are reset to match.
     */
    public void userLogout() {
        this.userToken = null;
        this.userAccount = null;
        audittype = -1;
        SharedPreferences.Editor edit = shp.edit();
        edit.clear();
        edit.commit();
    }

}
