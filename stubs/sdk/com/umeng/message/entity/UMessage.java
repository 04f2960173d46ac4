// Stand-in for Umeng push's com.umeng.message.entity.UMessage (the SDK is not served): a push
// message with its extra key/value pairs.
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {

    public Map<String, String> extra;
}
