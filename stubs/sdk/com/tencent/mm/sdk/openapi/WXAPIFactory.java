// Stand-in for WeChat's old SDK com.tencent.mm.sdk.openapi.WXAPIFactory (not served). WeChat's sign-in
// and payment services are not rebuilt and there is no WeChat app here: registering succeeds,
// isWXAppInstalled() is false, and sendReq answers at once, as WeChat would, through the app's entry
// activity (<package>.wxapi.WXEntryActivity for sign-in, <package>.wxapi.WXPayEntryActivity for pay)
// with an ERR_COMM answer that handleIntent reads back.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Each WXApi keeps only its context and app id, and the two halves meet through an intent: sendReq
 * puts a command number and a fixed failure answer into the extras of a start of the app's own
 * entry activity, and handleIntent, called there, reads those extras back into a SendAuth.Resp
 * (sign-in) or a plain BaseResp (pay) for the handler.
 */
public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * checkSignature is ignored in this stub, whereas the WeChat SDK uses it to decide whether to
     * verify the WeChat app's signature before talking to it.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {

        private static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
        private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
        private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
        private static final int COMMAND_SENDAUTH = 1;
        private static final int COMMAND_PAY_BY_WX = 5;
        private static final String ERR_STR_NO_WECHAT = "未安装微信";

        private final Context context;
        private String appId;

        WXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            int command;
            String entry;
            if (req instanceof SendAuth.Req) {
                command = COMMAND_SENDAUTH;
                entry = ".wxapi.WXEntryActivity";
            } else if (req instanceof PayReq) {
                command = COMMAND_PAY_BY_WX;
                entry = ".wxapi.WXPayEntryActivity";
            } else {
                return false;
            }
            String packageName = context.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(packageName, packageName + entry);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_COMMAND_TYPE, command);
            intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
            intent.putExtra(EXTRA_ERR_STR, ERR_STR_NO_WECHAT);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_COMMAND_TYPE)) {
                return false;
            }
            BaseResp resp;
            int command = intent.getIntExtra(EXTRA_COMMAND_TYPE, 0);
            if (command == COMMAND_SENDAUTH) {
                resp = new SendAuth.Resp();
            } else if (command == COMMAND_PAY_BY_WX) {
                resp = new BaseResp();
            } else {
                return false;
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            handler.onResp(resp);
            return true;
        }
    }
}
