package com.quaravik.tuan.util;

/**
 * Flags set after a payment; the order screens read them when they come back and clear them once
 * they have reloaded.
 */
public class Constants {

    public static boolean needRefreshOrderDetail = false;
    public static boolean needRefreshOrderList = false;
    public static boolean needRefreshAllOrderList = false;
    public static boolean needRefreshUnpayOrderList = false;
}
