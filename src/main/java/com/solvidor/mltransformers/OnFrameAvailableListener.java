/*
 * Receives a frame as a Bitmap each time one is available.
 */
package com.solvidor.mltransformers;

import android.graphics.Bitmap;

public interface OnFrameAvailableListener {
  void onFrame(Bitmap bitmap);
}
