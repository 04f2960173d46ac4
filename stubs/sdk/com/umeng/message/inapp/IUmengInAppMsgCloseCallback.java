// Stand-in for Umeng push's com.umeng.message.inapp.IUmengInAppMsgCloseCallback (the SDK is not served).
package com.umeng.message.inapp;

public interface IUmengInAppMsgCloseCallback {

    void onClose();
}
