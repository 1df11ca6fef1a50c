/*
 * Stand-in for the ad SDK's banner view (the SDK is not served here). It shows no ads and calls
 * no network; it only notes the calls the app makes, in order, so that the host can see them.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AdView extends View {
  public final List<String> calls = new ArrayList<>();

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void loadAd(AdRequest request) {
    calls.add("loadAd");
  }

  public void pause() {
    calls.add("pause");
  }

  public void resume() {
    calls.add("resume");
  }

  public void destroy() {
    calls.add("destroy");
  }
}
