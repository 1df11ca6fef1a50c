/* Stand-in for Play services' precondition check (not served here): it refuses null. */
package com.google.android.gms.common.internal;

public final class c {
  public static void a(Object reference) {
    if (reference == null)
      throw new NullPointerException();
  }
}
