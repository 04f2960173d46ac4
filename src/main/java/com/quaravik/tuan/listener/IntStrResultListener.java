/*
 * Callback that carries an int result together with a message string.
 */
package com.quaravik.tuan.listener;

public interface IntStrResultListener {

    void result(int result, String msg);
}
