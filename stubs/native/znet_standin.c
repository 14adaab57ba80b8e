/*
 * Stand-in for the native game side that loads the Meldelix SDK's JNI bridge
 * (com.meldelix.sdk.net.jni). The game itself cannot be had here; this library
 * implements only the two native methods the bridge calls, and appends a line
 * per call to target/standin/native.log so that a run can see what arrived.
 *
 * Built by the pom with gcc against the JDK's JNI headers into target/native/.
 */
#include <jni.h>
#include <stdio.h>

static void record(const char *format, long long a, long long b)
{
    FILE *log = fopen("target/standin/native.log", "a");
    if (log != NULL) {
        fprintf(log, format, a, b);
        fclose(log);
    }
}

/* Hands the queue back as a real BaseRequest[] holding the same requests; an empty queue is kept (null). */
JNIEXPORT jobjectArray JNICALL
Java_com_meldelix_sdk_net_jni_ZNetClient_notifyQueueIsReady(JNIEnv *env, jobject client, jlong queuePointer,
                                                             jobjectArray requests, jint count)
{
    record("notifyQueueIsReady pointer=%lld count=%lld\n", (long long) queuePointer, (long long) count);
    if (count == 0) {
        return NULL;
    }
    jclass baseRequest = (*env)->FindClass(env, "com/meldelix/sdk/net/request/BaseRequest");
    jobjectArray queue = (*env)->NewObjectArray(env, count, baseRequest, NULL);
    for (jint i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, queue, i, (*env)->GetObjectArrayElement(env, requests, i));
    }
    return queue;
}

/* The game learns that a response is complete. */
JNIEXPORT void JNICALL
Java_com_meldelix_sdk_net_jni_ZNetResponseListener_notifyComplete(JNIEnv *env, jobject listener, jlong responsePointer,
                                                                  jboolean success, jlong contentLength)
{
    record("notifyComplete success=%lld length=%lld\n", (long long) success, (long long) contentLength);
}
