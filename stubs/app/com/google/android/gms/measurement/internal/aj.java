/* Stand-in for Play services' measurement object (not served here): it holds nothing. */
package com.google.android.gms.measurement.internal;

public class aj {
}
