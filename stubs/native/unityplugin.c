/*
 * Stand-in for Unity's native frame renderer (library "unityplugin"): the JNI entry point that
 * com.zenbevo.webrtclib.UnityPlugin.setFrame binds to. It accepts each frame and draws nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_zenbevo_webrtclib_UnityPlugin_setFrame(
        JNIEnv *env, jclass clazz, jstring id, jint width, jint height,
        jobject yData, jint yStride, jobject uData, jint uStride, jobject vData, jint vStride,
        jint rotation, jboolean isSelf)
{
}
