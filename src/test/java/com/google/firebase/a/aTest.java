/*
 * Checks by reflection that the constructor of a keeps the very object it is given in its private
 * field measurement, and that passing null throws NullPointerException.
 */
package com.google.firebase.a;

import static org.junit.Assert.assertSame;

import com.google.android.gms.measurement.internal.aj;

import org.junit.Test;

import java.lang.reflect.Field;

public class aTest {
  @Test
  public void keepsItsMeasurement() throws Exception {
    aj measurement = new aj();
    Field kept = a.class.getDeclaredField("measurement");
    kept.setAccessible(true);
    assertSame(measurement, kept.get(new a(measurement)));
  }

  @Test(expected = NullPointerException.class)
  public void refusesANullMeasurement() {
    new a(null);
  }
}
