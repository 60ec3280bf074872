#include <jni.h>
#include <stdint.h>

#include "mltransformers.h"

JNIEXPORT jstring JNICALL
Java_com_solvidor_mltransformers_NativeLib_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "Hello from mltransformers native code");
}

JNIEXPORT void JNICALL
Java_com_solvidor_mltransformers_MediapipeVideoFrameProcessor_nativeOnVideoFrameTransformed(
        JNIEnv *env, jclass clazz, jlong native_pointer, jobject video_frame) {
    MlTransformersFrameConsumer *consumer = (MlTransformersFrameConsumer *) (intptr_t) native_pointer;
    /* A zero pointer means no consumer: the frame is dropped. */
    if (consumer == NULL || consumer->on_video_frame_transformed == NULL) {
        return;
    }
    consumer->on_video_frame_transformed(consumer, env, video_frame);
}
