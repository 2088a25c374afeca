/*
 * Stand-in for the maker's Windows-only native libraries (sboxNative.dll and the Cronet wrapper DLLs).
 * Loaded with -agentpath: so no project code loads it; HotSpot also looks JNI methods up in agent libraries.
 * Each native method only forwards to a Kotlin stand-in in stubs/kotlin/nativestub, which does the work.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) { return 0; }

static jmethodID method(JNIEnv *env, jclass *cls, const char *clsName, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, clsName);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_synedor_common_utils_NativeUtils_nativeCall(
        JNIEnv *env, jobject self, jstring input, jobject callback) {
    jclass cls;
    jmethodID m = method(env, &cls, "nativestub/SboxNative", "nativeCall", "(Ljava/lang/String;)Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, input) : NULL;
}

#define CRONET "nativestub/CronetNative"

JNIEXPORT jlong JNICALL Java_com_synedor_common_io_JVMSCronetSource_nativeOpen(
        JNIEnv *env, jobject self, jstring request, jlong offset) {
    jclass cls;
    jmethodID m = method(env, &cls, CRONET, "open", "(Ljava/lang/String;J)J");
    return m ? (*env)->CallStaticLongMethod(env, cls, m, request, offset) : -1;
}

JNIEXPORT jint JNICALL Java_com_synedor_common_io_JVMSCronetSource_nativeRead(
        JNIEnv *env, jobject self, jlong handle, jbyteArray buffer) {
    jclass cls;
    jmethodID m = method(env, &cls, CRONET, "read", "(J[B)I");
    return m ? (*env)->CallStaticIntMethod(env, cls, m, handle, buffer) : -1;
}

JNIEXPORT jstring JNICALL Java_com_synedor_common_io_JVMSCronetSource_nativeGetResponse(
        JNIEnv *env, jobject self, jlong handle) {
    jclass cls;
    jmethodID m = method(env, &cls, CRONET, "getResponse", "(J)Ljava/lang/String;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, handle) : NULL;
}

JNIEXPORT void JNICALL Java_com_synedor_common_io_JVMSCronetSource_nativeClose(
        JNIEnv *env, jobject self, jlong handle) {
    jclass cls;
    jmethodID m = method(env, &cls, CRONET, "close", "(J)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, handle);
}
