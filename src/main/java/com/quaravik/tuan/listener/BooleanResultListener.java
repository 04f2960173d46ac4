/*
 * Callback with a single boolean outcome, such as WxBindDialog's bind result.
 */
package com.quaravik.tuan.listener;

public interface BooleanResultListener {

    void result(boolean result);
}
