/*
 * Exposes the app-specific permission name as a compile-time string constant.
 */
package com.wb.shadowofwar;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.wb.shadowofwar.permission.C2D_MESSAGE";
  }
}
