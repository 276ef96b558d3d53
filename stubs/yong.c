/*
 * Stand-in for libyong, the product's native input engine, which is not in this repository and
 * is not rebuilt. It has only the natives that Java calls on YongXIM and keeps its state in the
 * YongXIM fields that Java reads. Letters build a code; its candidates are the phrases added by
 * AddTempPhrase that start with the code, then the code itself, ten to a page.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

#define PAGE 10
#define MAX_CODE 64
#define MAX_PHRASES 1024

/* Key codes as YongXIM defines them. */
#define YK_BACKSPACE 8
#define YK_ENTER 0xd
#define YK_ESC 0x1b
#define YK_SPACE 32
#define YK_LSHIFT 0xe1
#define YK_RSHIFT 0xe2

static char *phrases[MAX_PHRASES];
static int phrase_count;

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static int get_int(JNIEnv *env, jobject obj, const char *name) {
	return (*env)->GetIntField(env, obj, field(env, obj, name, "I"));
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int value) {
	(*env)->SetIntField(env, obj, field(env, obj, name, "I"), value);
}

static void set_string(JNIEnv *env, jobject obj, const char *name, const char *value) {
	jstring s = (*env)->NewStringUTF(env, value);
	(*env)->SetObjectField(env, obj, field(env, obj, name, "Ljava/lang/String;"), s);
	(*env)->DeleteLocalRef(env, s);
}

static void set_entry(JNIEnv *env, jobject obj, const char *name, int index, const char *value) {
	jobjectArray table = (*env)->GetObjectField(env, obj, field(env, obj, name, "[Ljava/lang/String;"));
	jstring s = (*env)->NewStringUTF(env, value);
	(*env)->SetObjectArrayElement(env, table, index, s);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, table);
}

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
	va_list args;
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, obj, m, args);
	va_end(args);
}

/* The code typed so far, read back from CodeInput. */
static void get_code(JNIEnv *env, jobject obj, char *code) {
	jstring s = (*env)->GetObjectField(env, obj, field(env, obj, "CodeInput", "Ljava/lang/String;"));
	code[0] = 0;
	if(s != NULL) {
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		strncpy(code, c, MAX_CODE - 1);
		code[MAX_CODE - 1] = 0;
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
}

/* The n-th candidate of a code: the phrases that start with it, then the code itself. */
static const char *candidate(const char *code, int n) {
	size_t len = strlen(code);
	int i;
	if(len == 0 || n < 0)
		return NULL;
	for(i = 0; i < phrase_count; i++) {
		if(strncmp(phrases[i], code, len) == 0 && n-- == 0)
			return phrases[i];
	}
	return n == 0 ? code : NULL;
}

/* Lays page `page` of the code's candidates into the fields and reports it with UpdateView. */
static void fill(JNIEnv *env, jobject obj, const char *code, int page) {
	int total = 0, count, i;
	while(candidate(code, total) != NULL)
		total++;
	count = total - page * PAGE;
	if(count > PAGE)
		count = PAGE;
	for(i = 0; i < PAGE; i++) {
		set_entry(env, obj, "CandTable", i, i < count ? candidate(code, page * PAGE + i) : "");
		set_entry(env, obj, "CodeTips", i, "");
	}
	set_int(env, obj, "CandWordCount", count);
	set_int(env, obj, "CandPageCount", (total + PAGE - 1) / PAGE);
	set_int(env, obj, "CurCandPage", page);
	set_int(env, obj, "SelectIndex", 0);
	set_string(env, obj, "CodeInput", code);
	set_string(env, obj, "StringGet", "");
	set_int(env, obj, "CaretPos", (int)strlen(code));
	set_int(env, obj, "InputShow", code[0] != 0);
	call(env, obj, "UpdateView", "()V");
}

/* Index on the current page to the candidate it shows, NULL when there is none there. */
static const char *shown(JNIEnv *env, jobject obj, const char *code, int index) {
	if(index < 0 || index >= get_int(env, obj, "CandWordCount"))
		return NULL;
	return candidate(code, get_int(env, obj, "CurCandPage") * PAGE + index);
}

static void commit(JNIEnv *env, jobject obj, const char *text) {
	jstring s = (*env)->NewStringUTF(env, text);
	call(env, obj, "SendString", "(Ljava/lang/String;)V", s);
	(*env)->DeleteLocalRef(env, s);
	fill(env, obj, "", 0);
}

JNIEXPORT void JNICALL Java_net_jalnevan_yong_YongXIM_Init(JNIEnv *env, jobject obj) {
	jobjectArray list = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), NULL);
	jstring name = (*env)->NewStringUTF(env, "stand-in");
	(*env)->SetObjectArrayElement(env, list, 0, name);
	(*env)->SetObjectField(env, obj, field(env, obj, "IMList", "[Ljava/lang/String;"), list);
	set_int(env, obj, "IMIndex", 0);
	set_int(env, obj, "Lang", 0);
	while(phrase_count > 0)
		free(phrases[--phrase_count]);
	/* The contacts' names come back as phrases through AddTempPhrase. */
	call(env, obj, "ReadContacts", "()V");
	fill(env, obj, "", 0);
	call(env, obj, "UpdateMain", "()V");
}

JNIEXPORT jint JNICALL Java_net_jalnevan_yong_YongXIM_ProcessKey(JNIEnv *env, jobject obj, jint key) {
	char code[MAX_CODE];
	size_t len;
	int lang = get_int(env, obj, "Lang");
	const char *selected;
	get_code(env, obj, code);
	len = strlen(code);
	if(key == YK_LSHIFT || key == YK_RSHIFT) {
		lang = !lang;
		set_int(env, obj, "Lang", lang);
		set_string(env, obj, "YongTip", lang ? "英文" : "中文");
		call(env, obj, "UpdateMain", "()V");
		call(env, obj, "ShowTip", "()V");
		return 1;
	}
	if(lang == 0 && key >= 'a' && key <= 'z' && len < MAX_CODE - 1) {
		code[len] = (char)key;
		code[len + 1] = 0;
		fill(env, obj, code, 0);
		return 1;
	}
	if(len > 0) {
		switch(key) {
		case YK_SPACE:
		case YK_ENTER:
			selected = shown(env, obj, code, get_int(env, obj, "SelectIndex"));
			commit(env, obj, selected != NULL ? selected : code);
			return 1;
		case YK_BACKSPACE:
			code[len - 1] = 0;
			fill(env, obj, code, 0);
			return 1;
		case YK_ESC:
			fill(env, obj, "", 0);
			return 1;
		}
	}
	call(env, obj, "ForwardKey", "(I)V", key);
	return 0;
}

JNIEXPORT void JNICALL Java_net_jalnevan_yong_YongXIM_SelectCand(JNIEnv *env, jobject obj, jint index) {
	char code[MAX_CODE];
	const char *text;
	get_code(env, obj, code);
	text = shown(env, obj, code, index);
	if(text != NULL)
		commit(env, obj, text);
}

JNIEXPORT void JNICALL Java_net_jalnevan_yong_YongXIM_PageDown(JNIEnv *env, jobject obj) {
	char code[MAX_CODE];
	int page = get_int(env, obj, "CurCandPage") + 1;
	get_code(env, obj, code);
	if(page < get_int(env, obj, "CandPageCount"))
		fill(env, obj, code, page);
}

/* The code of a candidate is the run of letters it starts with. */
JNIEXPORT void JNICALL Java_net_jalnevan_yong_YongXIM_QueryCode(JNIEnv *env, jobject obj, jint index) {
	char code[MAX_CODE], tip[MAX_CODE];
	const char *text;
	size_t n = 0;
	get_code(env, obj, code);
	text = shown(env, obj, code, index);
	if(text == NULL)
		return;
	while(n < MAX_CODE - 1 && text[n] >= 'a' && text[n] <= 'z') {
		tip[n] = text[n];
		n++;
	}
	tip[n] = 0;
	set_entry(env, obj, "CodeTips", index, tip);
	call(env, obj, "UpdateView", "()V");
}

JNIEXPORT void JNICALL Java_net_jalnevan_yong_YongXIM_AddTempPhrase(JNIEnv *env, jobject obj, jstring text) {
	const char *c;
	if(text == NULL || phrase_count == MAX_PHRASES)
		return;
	c = (*env)->GetStringUTFChars(env, text, NULL);
	phrases[phrase_count++] = strdup(c);
	(*env)->ReleaseStringUTFChars(env, text, c);
}
