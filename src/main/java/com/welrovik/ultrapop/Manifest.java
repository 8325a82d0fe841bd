/*
 * Holds one permission name string, scoped under the application package.
 */
package com.welrovik.ultrapop;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.welrovik.ultrapoppro.permission.C2D_MESSAGE";
  }
}
