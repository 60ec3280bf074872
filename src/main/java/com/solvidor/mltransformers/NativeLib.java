package com.solvidor.mltransformers;

/**
 * The library loads once, when this class is first initialized. If it cannot be found, that first
 * use throws UnsatisfiedLinkError.
 */
public class NativeLib {

    // Loads the 'mltransformers' native library.
    static {
        System.loadLibrary("mltransformers");
    }

    /**
     * A native method that is implemented by the 'mltransformers' native library.
     */
    public native String stringFromJNI();
}
