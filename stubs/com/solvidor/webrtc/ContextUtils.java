// Stand-in for the maker's WebRTC build (not served): holds the application context that the caller hands in.
package com.solvidor.webrtc;

import android.content.Context;

public class ContextUtils {
  private static Context applicationContext;

  public static void initialize(Context context) {
    applicationContext = context.getApplicationContext();
  }

  public static Context getApplicationContext() {
    return applicationContext;
  }
}
