/*
 * Stand-in for libgojni.so, the Go core's JNI library, which can't be had here. go.Seq loads it as
 * "gojni". Every native method of io.prirofen.core.gramxray.Gramxray, Gramxray$proxyProtector and
 * Measurement hands its call to the Java stand-in go.gramxray.stub.Core (stubs/core/java); exceptions
 * that Core throws pass through to the caller. app/pom.xml compiles it with gcc for the build machine.
 */
#include <jni.h>

#define CORE "go/gramxray/stub/Core"

/* Finds Core's static method name(sig) as c and m, or returns fail with the Java exception pending. */
#define CORE_METHOD(name, sig, fail)                                          \
    jclass c = (*env)->FindClass(env, CORE);                                  \
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;    \
    if (m == NULL) return fail

/* Measurement and proxyProtector know their Go-side object by the field refnum; -1 with an exception pending if absent. */
static jint refnum(JNIEnv *env, jobject self) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "refnum", "I");
    return f ? (*env)->GetIntField(env, self, f) : -1;
}

/* Wraps a new Go-side measurement in a Measurement, through its Measurement(int refnum) constructor. */
static jobject measurement(JNIEnv *env, jint ref) {
    jclass c = (*env)->FindClass(env, "io/prirofen/core/gramxray/Measurement");
    jmethodID init = c ? (*env)->GetMethodID(env, c, "<init>", "(I)V") : NULL;
    return init ? (*env)->NewObject(env, c, init, ref) : NULL;
}

JNIEXPORT void JNICALL Java_io_prirofen_core_gramxray_Gramxray__1init(JNIEnv *env, jclass cls) {
    CORE_METHOD("init", "()V", );
    (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_io_prirofen_core_gramxray_Gramxray_initialize(JNIEnv *env, jclass cls) {
    CORE_METHOD("initialize", "()V", );
    (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_io_prirofen_core_gramxray_Gramxray_check(JNIEnv *env, jclass cls, jstring config) {
    CORE_METHOD("check", "(Ljava/lang/String;)V", );
    (*env)->CallStaticVoidMethod(env, c, m, config);
}

JNIEXPORT void JNICALL Java_io_prirofen_core_gramxray_Gramxray_checkBypass(JNIEnv *env, jclass cls, jstring config) {
    CORE_METHOD("checkBypass", "(Ljava/lang/String;)V", );
    (*env)->CallStaticVoidMethod(env, c, m, config);
}

JNIEXPORT void JNICALL Java_io_prirofen_core_gramxray_Gramxray_start(
        JNIEnv *env, jclass cls, jstring config, jlong fd, jobject protector) {
    CORE_METHOD("start", "(Ljava/lang/String;JLio/prirofen/core/gramxray/Protector;)V", );
    (*env)->CallStaticVoidMethod(env, c, m, config, fd, protector);
}

JNIEXPORT void JNICALL Java_io_prirofen_core_gramxray_Gramxray_startBypass(
        JNIEnv *env, jclass cls, jstring config, jlong fd, jobject protector, jstring bypassConfig) {
    CORE_METHOD("startBypass", "(Ljava/lang/String;JLio/prirofen/core/gramxray/Protector;Ljava/lang/String;)V", );
    (*env)->CallStaticVoidMethod(env, c, m, config, fd, protector, bypassConfig);
}

JNIEXPORT void JNICALL Java_io_prirofen_core_gramxray_Gramxray_stop(JNIEnv *env, jclass cls) {
    CORE_METHOD("stop", "()V", );
    (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_io_prirofen_core_gramxray_Gramxray_switchRoute(
        JNIEnv *env, jclass cls, jstring tag, jlong generation) {
    CORE_METHOD("switchRoute", "(Ljava/lang/String;J)V", );
    (*env)->CallStaticVoidMethod(env, c, m, tag, generation);
}

JNIEXPORT jstring JNICALL Java_io_prirofen_core_gramxray_Gramxray_version(JNIEnv *env, jclass cls) {
    CORE_METHOD("version", "()Ljava/lang/String;", NULL);
    return (*env)->CallStaticObjectMethod(env, c, m);
}

JNIEXPORT jlong JNICALL Java_io_prirofen_core_gramxray_Gramxray_traffic(JNIEnv *env, jclass cls, jboolean received) {
    CORE_METHOD("traffic", "(Z)J", 0);
    return (*env)->CallStaticLongMethod(env, c, m, received);
}

JNIEXPORT jobject JNICALL Java_io_prirofen_core_gramxray_Gramxray_newMeasurement(JNIEnv *env, jclass cls) {
    CORE_METHOD("newMeasurement", "()I", NULL);
    jint ref = (*env)->CallStaticIntMethod(env, c, m);
    return (*env)->ExceptionCheck(env) ? NULL : measurement(env, ref);
}

JNIEXPORT jlong JNICALL Java_io_prirofen_core_gramxray_Gramxray_activeGeneration(JNIEnv *env, jclass cls) {
    CORE_METHOD("activeGeneration", "()J", 0);
    return (*env)->CallStaticLongMethod(env, c, m);
}

JNIEXPORT jboolean JNICALL Java_io_prirofen_core_gramxray_Gramxray_bypassConnected(JNIEnv *env, jclass cls) {
    CORE_METHOD("bypassConnected", "()Z", JNI_FALSE);
    return (*env)->CallStaticBooleanMethod(env, c, m);
}

JNIEXPORT jboolean JNICALL Java_io_prirofen_core_gramxray_Gramxray_00024proxyProtector_protect(
        JNIEnv *env, jobject self, jlong fd) {
    jint ref = refnum(env, self);
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    CORE_METHOD("protect", "(IJ)Z", JNI_FALSE);
    return (*env)->CallStaticBooleanMethod(env, c, m, ref, fd);
}

JNIEXPORT jint JNICALL Java_io_prirofen_core_gramxray_Measurement__1_1NewMeasurement(JNIEnv *env, jclass cls) {
    CORE_METHOD("newMeasurement", "()I", 0);
    return (*env)->CallStaticIntMethod(env, c, m);
}

JNIEXPORT jstring JNICALL Java_io_prirofen_core_gramxray_Measurement_run(
        JNIEnv *env, jobject self, jstring configBytes, jobject protector, jlong timeoutMs) {
    jint ref = refnum(env, self);
    if ((*env)->ExceptionCheck(env)) return NULL;
    CORE_METHOD("run", "(ILjava/lang/String;Lio/prirofen/core/gramxray/Protector;J)Ljava/lang/String;", NULL);
    return (*env)->CallStaticObjectMethod(env, c, m, ref, configBytes, protector, timeoutMs);
}

JNIEXPORT jstring JNICALL Java_io_prirofen_core_gramxray_Measurement_runActive(
        JNIEnv *env, jobject self, jstring configBytes, jlong expectedGeneration, jlong timeoutMs) {
    jint ref = refnum(env, self);
    if ((*env)->ExceptionCheck(env)) return NULL;
    CORE_METHOD("runActive", "(ILjava/lang/String;JJ)Ljava/lang/String;", NULL);
    return (*env)->CallStaticObjectMethod(env, c, m, ref, configBytes, expectedGeneration, timeoutMs);
}

JNIEXPORT void JNICALL Java_io_prirofen_core_gramxray_Measurement_cancel(JNIEnv *env, jobject self) {
    jint ref = refnum(env, self);
    if ((*env)->ExceptionCheck(env)) return;
    CORE_METHOD("cancel", "(I)V", );
    (*env)->CallStaticVoidMethod(env, c, m, ref);
}

/* Core's helper: the descriptor number of a SocketChannel, which the JDK keeps in its field fdVal. */
JNIEXPORT jint JNICALL Java_go_gramxray_stub_Core_descriptor(JNIEnv *env, jclass cls, jobject channel) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, channel), "fdVal", "I");
    if (f == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return (*env)->GetIntField(env, channel, f);
}
