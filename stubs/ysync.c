/*
 * Stand-in for libysync, the product's native sync client, which is not in this repository and
 * is not rebuilt; no sync server is reached. It has only the natives that SyncThread calls:
 * syncThread reports its steps through SyncThread.status, computed from the password it is given,
 * and syncAbort makes a running syncThread return before its next step.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define STEPS 5

/* The abort is kept in the thread's own mAbort field, so one made before the sync starts counts. */
static jfieldID abort_field(JNIEnv *env, jobject obj) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "mAbort", "Z");
}

static void status(JNIEnv *env, jobject obj, const char *text) {
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "status", "(Ljava/lang/String;)V");
	jstring s = (*env)->NewStringUTF(env, text);
	(*env)->CallVoidMethod(env, obj, m, s);
	(*env)->DeleteLocalRef(env, s);
}

JNIEXPORT void JNICALL Java_net_jalnevan_yong_SyncThread_syncThread(JNIEnv *env, jobject obj, jstring passwd) {
	char text[128];
	const char *p = (*env)->GetStringUTFChars(env, passwd, NULL);
	size_t len = strlen(p);
	int step;
	(*env)->ReleaseStringUTFChars(env, passwd, p);
	if(len == 0) {
		status(env, obj, "密码为空");
		return;
	}
	for(step = 1; step <= STEPS; step++) {
		if((*env)->GetBooleanField(env, obj, abort_field(env, obj)))
			return;
		snprintf(text, sizeof(text), "正在下载 %d/%d（密码 %zu 位）", step, STEPS, len);
		status(env, obj, text);
		usleep(100000);
	}
	status(env, obj, "同步完成");
}

JNIEXPORT void JNICALL Java_net_jalnevan_yong_SyncThread_syncAbort(JNIEnv *env, jobject obj) {
	(*env)->SetBooleanField(env, obj, abort_field(env, obj), JNI_TRUE);
}
