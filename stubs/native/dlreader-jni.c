/*
 * Stand-in for the native library "dlreader-jni" of the reading and DRM engine. The engine and
 * Adobe's activation and fulfilment (a licence server) are not rebuilt: initialisation succeeds,
 * the device has no activations, and every activation, deactivation, join and fulfilment is
 * refused through the callbacks of the processor object it is given (receiveErrorFromJNI, then
 * the matching *Finished), as the real engine reports its results.
 */
#include <jni.h>

#define REFUSED "E_ACT_NOT_READY: activation and fulfilment are not available"

static void refuse(JNIEnv *env, jobject client, const char *error, const char *finished)
{
    jclass cls = (*env)->GetObjectClass(env, client);
    jmethodID receive = (*env)->GetMethodID(env, cls, "receiveErrorFromJNI", "(Ljava/lang/String;)V");
    jmethodID done = (*env)->GetMethodID(env, cls, finished, "()V");
    if (receive == NULL || done == NULL) {
        return;
    }
    (*env)->CallVoidMethod(env, client, receive, (*env)->NewStringUTF(env, error));
    (*env)->CallVoidMethod(env, client, done);
}

JNIEXPORT void JNICALL Java_com_peldevo_reader_jni_RMSDK_1JNI_initRMSDK(JNIEnv *env, jobject thiz,
        jstring product, jstring userAgent, jstring clientOS, jstring language)
{
}

JNIEXPORT void JNICALL Java_com_peldevo_reader_jni_RMDRMProcessorClient_activateDevice(JNIEnv *env, jobject thiz,
        jstring username, jstring password, jstring deviceName, jobject processor)
{
    refuse(env, processor, "E_AUTH_FAILED: " REFUSED, "activationFinished");
}

JNIEXPORT void JNICALL Java_com_peldevo_reader_jni_RMDRMProcessorClient_activateDeviceWithToken(JNIEnv *env, jobject thiz,
        jstring url, jstring token, jstring deviceId, jobject processor)
{
    refuse(env, processor, "E_AUTH_FAILED: " REFUSED, "activationFinished");
}

JNIEXPORT void JNICALL Java_com_peldevo_reader_jni_RMDRMProcessorClient_joinAccounts(JNIEnv *env, jobject thiz,
        jstring account, jstring password, jstring deviceName, jobject processor)
{
    refuse(env, processor, REFUSED, "joinAccountsFinished");
}

JNIEXPORT void JNICALL Java_com_peldevo_reader_jni_RMDRMProcessorClient_destroyDeviceActivations(JNIEnv *env, jobject thiz,
        jobject processor)
{
    refuse(env, processor, REFUSED, "activationDestructionFinished");
}

JNIEXPORT void JNICALL Java_com_peldevo_reader_jni_RMDRMProcessorClient_activateJoinedAccounts(JNIEnv *env, jobject thiz,
        jobject processor)
{
    refuse(env, processor, REFUSED, "activationFinished");
}

JNIEXPORT void JNICALL Java_com_peldevo_reader_jni_RMDRMProcessorClient_deactivateDevice(JNIEnv *env, jobject thiz,
        jstring username, jstring password, jstring deviceName, jobject processor)
{
    refuse(env, processor, REFUSED, "deactivationFinished");
}

JNIEXPORT jbyteArray JNICALL Java_com_peldevo_reader_jni_RMDRMProcessorClient_getDeviceFingerprint(JNIEnv *env, jobject thiz)
{
    return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_peldevo_reader_jni_RMDRMProcessorClient_signChallenge(JNIEnv *env, jobject thiz,
        jstring challenge, jstring url)
{
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_peldevo_reader_jni_RMDRMProcessorClient_getListOfActivatedUsers(JNIEnv *env, jobject thiz)
{
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT jobjectArray JNICALL Java_com_peldevo_reader_jni_RMDRMProcessorClient_getListOfActivations(JNIEnv *env, jobject thiz)
{
    jclass record = (*env)->FindClass(env, "com/peldevo/reader/jni/RMActivationRecord");
    return record == NULL ? NULL : (*env)->NewObjectArray(env, 0, record, NULL);
}

JNIEXPORT void JNICALL Java_com_peldevo_reader_jni_RMDRMProcessorClient_fulfillBook(JNIEnv *env, jobject thiz,
        jstring bookId, jobject processor, jstring deviceName)
{
    refuse(env, processor, REFUSED, "fulfillmentFinished");
}
