/*
 * Stand-in for the native library "dlreader-jni" of the reading and DRM engine. The engine and
 * Adobe's activation and fulfilment (a licence server) are not rebuilt: initialisation succeeds,
 * the device has no activations, and every activation, deactivation, join and fulfilment is
 * refused through the callbacks of the processor object it is given (receiveErrorFromJNI, then
 * the matching *Finished), as the real engine reports its results.
 */
#include <jni.h>
#include <stdint.h>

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

/*
 * Table-of-contents nodes. The renderer stand-in (RMBook) builds them with createTocNode and
 * frees a whole tree with freeTocNode; RMTocItem reads them through its natives. The tree belongs
 * to the book, so RMTocItem.release frees nothing.
 */
#include <stdlib.h>
#include <string.h>

typedef struct toc_node {
    char *title;
    char *location;
    double position;
    int count;
    struct toc_node **children;
} toc_node;

static char *copy_string(JNIEnv *env, jstring s)
{
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

JNIEXPORT jlong JNICALL Java_com_peldevo_reader_jni_RMBook_createTocNode(JNIEnv *env, jclass cls,
        jstring title, jstring location, jdouble position, jlongArray children)
{
    toc_node *node = calloc(1, sizeof(toc_node));
    node->title = copy_string(env, title);
    node->location = copy_string(env, location);
    node->position = position;
    node->count = children == NULL ? 0 : (*env)->GetArrayLength(env, children);
    if (node->count > 0) {
        jlong *handles = (*env)->GetLongArrayElements(env, children, NULL);
        node->children = calloc(node->count, sizeof(toc_node *));
        for (int i = 0; i < node->count; i++) {
            node->children[i] = (toc_node *) (intptr_t) handles[i];
        }
        (*env)->ReleaseLongArrayElements(env, children, handles, JNI_ABORT);
    }
    return (jlong) (intptr_t) node;
}

static void free_node(toc_node *node)
{
    for (int i = 0; i < node->count; i++) {
        free_node(node->children[i]);
    }
    free(node->children);
    free(node->title);
    free(node->location);
    free(node);
}

JNIEXPORT void JNICALL Java_com_peldevo_reader_jni_RMBook_freeTocNode(JNIEnv *env, jclass cls, jlong handle)
{
    if (handle != 0) {
        free_node((toc_node *) (intptr_t) handle);
    }
}

#define NODE(h) ((toc_node *) (intptr_t) (h))

JNIEXPORT jstring JNICALL Java_com_peldevo_reader_jni_RMTocItem_getTitleNative(JNIEnv *env, jobject thiz, jlong handle)
{
    return NODE(handle)->title == NULL ? NULL : (*env)->NewStringUTF(env, NODE(handle)->title);
}

JNIEXPORT jstring JNICALL Java_com_peldevo_reader_jni_RMTocItem_getLocationNative(JNIEnv *env, jobject thiz, jlong handle)
{
    return NODE(handle)->location == NULL ? NULL : (*env)->NewStringUTF(env, NODE(handle)->location);
}

JNIEXPORT jdouble JNICALL Java_com_peldevo_reader_jni_RMTocItem_getPagePositionNative(JNIEnv *env, jobject thiz, jlong handle)
{
    return NODE(handle)->position;
}

JNIEXPORT jint JNICALL Java_com_peldevo_reader_jni_RMTocItem_getChildCountNative(JNIEnv *env, jobject thiz, jlong handle)
{
    return NODE(handle)->count;
}

JNIEXPORT jobject JNICALL Java_com_peldevo_reader_jni_RMTocItem_getChildNative(JNIEnv *env, jobject thiz, jlong handle, jint position)
{
    toc_node *node = NODE(handle);
    if (position < 0 || position >= node->count) {
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
    return (*env)->NewObject(env, cls, init, (jlong) (intptr_t) node->children[position]);
}

JNIEXPORT void JNICALL Java_com_peldevo_reader_jni_RMTocItem_releaseNative(JNIEnv *env, jobject thiz, jlong handle)
{
}
