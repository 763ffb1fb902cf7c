/*
 * Holds one custom permission name as a constant for code to reference.
 */
package com.jalrarex.master;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.jalrarex.master.permission.JPUSH_MESSAGE";
  }
}
