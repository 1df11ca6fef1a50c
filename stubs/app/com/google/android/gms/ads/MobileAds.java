/*
 * Stand-in for the ad SDK's entry point (the SDK is not served here): it calls no network and
 * keeps the app id it was initialised with.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
  public static String appId;

  public static void initialize(Context context, String applicationId) {
    appId = applicationId;
  }
}
