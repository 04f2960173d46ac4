/*
 * Callback that carries a single int result.
 */
package com.quaravik.tuan.listener;

public interface IntResultListener {

    void result(int result);
}
