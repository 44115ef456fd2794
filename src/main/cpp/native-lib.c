/* libnative-lib: the JNI library that XrmApplication loads in its static initialiser. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_cn_com_garrolix_xrm_app_XrmApplication_stringFromJNI(JNIEnv *env, jobject thiz) {
    (void) thiz;
    return (*env)->NewStringUTF(env, "Hello from C");
}
