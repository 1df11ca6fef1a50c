/*
 * Keeps one measurement reference and rejects a null one at construction; the class exposes
 * nothing else.
 */
package com.google.firebase.a;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.internal.aj;

public final class a
{
  private final aj measurement;

  public a(aj measurement)
  {
    Preconditions.checkNotNull(measurement);
    this.measurement = measurement;
  }
}
