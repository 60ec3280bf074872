// Stand-in for MediaPipe (not served): there is no native asset manager here; this checks the app's assets.
package com.google.mediapipe.framework;

import android.content.Context;

public final class AndroidAssetUtil {
  public static boolean initializeNativeAssetManager(Context context) {
    return context.getAssets() != null;
  }
}
