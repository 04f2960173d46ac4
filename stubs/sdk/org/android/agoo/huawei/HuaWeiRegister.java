// Stand-in for Umeng's Huawei push channel org.android.agoo.huawei.HuaWeiRegister (not served): there
// is no such channel on this device, so register does nothing.
package org.android.agoo.huawei;

import android.app.Application;

public class HuaWeiRegister {

    public static void register(Application application) {
    }
}
