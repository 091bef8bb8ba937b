/*
 * Declares the app's custom permission name as a string constant, so code can refer to it instead
 * of repeating the literal.
 */
package com.valrera.android.eliminate;

public final class Manifest {
  public static final class permission {
    public static final String bridge = "com.valrera.android.eliminate.summer.andpermission.bridge";
  }
}
