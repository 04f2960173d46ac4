// Stand-in for Umeng push's com.umeng.message.UTrack (the SDK is not served): only its ICallBack,
// through which PushAgent answers alias calls.
package com.umeng.message;

public class UTrack {

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
