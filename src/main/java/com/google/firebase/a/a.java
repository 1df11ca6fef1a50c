package com.google.firebase.a;

import com.google.android.gms.common.internal.c;
import com.google.android.gms.measurement.internal.aj;

public final class a
{
  private final aj a;

  public a(aj measurement)
  {
    c.a(measurement);
    // The field is final, so this constructor is the only place it is set.
    this.a = measurement;
  }
}
