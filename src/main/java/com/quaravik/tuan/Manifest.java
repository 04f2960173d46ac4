/*
 * Holds the app's custom Android permission name strings as constants in a nested permission
 * class, for other code to reference.
 */
package com.quaravik.tuan;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.quaravik.tuan.permission.C2D_MESSAGE";

    public static final String MESSAGE = "com.quaravik.tuan.push.permission.MESSAGE";

    public static final String MIPUSH_RECEIVE = "com.quaravik.tuan.permission.MIPUSH_RECEIVE";
  }
}
