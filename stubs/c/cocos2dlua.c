/*
 * Stand-in for the Cocos2d-x game engine library (libcocos2dlua.so, not served): the engine's side of the native methods
 * of AppBaseActivity, KmsHelper and AdsWrapper. Each call is recorded, one line, through
 * org.cocos2dx.lib.Cocos2dxEngine.record as "<SimpleClassName>.<method>(<args comma-separated>)".
 * nativeInitPlugins also starts the plug-ins (AgentManger.getInstance().initAllPlugins()); nativeAppCrashed returns "".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *text;
    size_t len;
} Line;

static void put(Line *line, const char *s) {
    size_t n = strlen(s);
    line->text = realloc(line->text, line->len + n + 1);
    memcpy(line->text + line->len, s, n + 1);
    line->len += n;
}

/* types: one letter per argument, 's' jstring, 'z' jboolean, 'i' jint */
static void record(JNIEnv *env, const char *call, const char *types, ...) {
    Line line = { NULL, 0 };
    char num[16];
    const char *t;
    va_list ap;

    put(&line, call);
    put(&line, "(");
    va_start(ap, types);
    for (t = types; *t; t++) {
        if (t != types) {
            put(&line, ",");
        }
        if (*t == 's') {
            jstring js = va_arg(ap, jstring);
            const char *s = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
            put(&line, s ? s : "null");
            if (s) {
                (*env)->ReleaseStringUTFChars(env, js, s);
            }
        } else if (*t == 'z') {
            put(&line, va_arg(ap, int) ? "true" : "false");
        } else {
            snprintf(num, sizeof num, "%d", va_arg(ap, int));
            put(&line, num);
        }
    }
    va_end(ap);
    put(&line, ")");

    jclass engine = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxEngine");
    if (engine != NULL) {
        jmethodID mid = (*env)->GetStaticMethodID(env, engine, "record", "(Ljava/lang/String;)V");
        jstring js = (*env)->NewStringUTF(env, line.text);
        if (mid != NULL && js != NULL) {
            (*env)->CallStaticVoidMethod(env, engine, mid, js);
        }
    }
    free(line.text);
}

JNIEXPORT void JNICALL Java_com_belsalix_gameclientlib3_AppBaseActivity_nativeNewScheme(JNIEnv *env, jclass cls) {
    record(env, "AppBaseActivity.nativeNewScheme", "");
}

JNIEXPORT void JNICALL Java_com_belsalix_gameclientlib3_AppBaseActivity_nativeActivityCallback(JNIEnv *env, jclass cls,
        jstring param) {
    record(env, "AppBaseActivity.nativeActivityCallback", "s", param);
}

JNIEXPORT jstring JNICALL Java_com_belsalix_gameclientlib3_AppBaseActivity_nativeAppCrashed(JNIEnv *env, jclass cls,
        jstring crashInfo, jstring stackInfo, jstring threadName) {
    record(env, "AppBaseActivity.nativeAppCrashed", "sss", crashInfo, stackInfo, threadName);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_belsalix_gameclientlib3_AppBaseActivity_nativeUploadFace(JNIEnv *env, jclass cls,
        jstring path) {
    record(env, "AppBaseActivity.nativeUploadFace", "s", path);
}

JNIEXPORT void JNICALL Java_com_belsalix_gameclientlib3_AppBaseActivity_nativeInitPlugins(JNIEnv *env, jclass cls) {
    record(env, "AppBaseActivity.nativeInitPlugins", "");
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    /* FindClass in a native method uses the loader of the declaring class (AppBaseActivity) */
    jclass agent = (*env)->FindClass(env, "com/belsalix/xsdk/AgentManger");
    if (agent == NULL) {
        return;
    }
    jmethodID getInstance = (*env)->GetStaticMethodID(env, agent, "getInstance", "()Lcom/belsalix/xsdk/AgentManger;");
    jmethodID initAllPlugins = (*env)->GetMethodID(env, agent, "initAllPlugins", "()V");
    if (getInstance == NULL || initAllPlugins == NULL) {
        return;
    }
    jobject manager = (*env)->CallStaticObjectMethod(env, agent, getInstance);
    if (!(*env)->ExceptionCheck(env) && manager != NULL) {
        (*env)->CallVoidMethod(env, manager, initAllPlugins);
    }
}

JNIEXPORT void JNICALL Java_com_belsalix_gameclientlib3_AppBaseActivity_nativeTryClose(JNIEnv *env, jclass cls) {
    record(env, "AppBaseActivity.nativeTryClose", "");
}

JNIEXPORT void JNICALL Java_com_belsalix_gameclientlib3_KmsHelper_nativeComplianceResultCallback(JNIEnv *env, jclass cls,
        jboolean status) {
    record(env, "KmsHelper.nativeComplianceResultCallback", "z", status);
}

JNIEXPORT void JNICALL Java_com_belsalix_gameclientlib3_KmsHelper_nativeCompliancePrivacyCallback(JNIEnv *env, jclass cls,
        jboolean isAgree) {
    record(env, "KmsHelper.nativeCompliancePrivacyCallback", "z", isAgree);
}

JNIEXPORT void JNICALL Java_com_belsalix_gameclientlib3_KmsHelper_nativeComplianceAgreementCallback(JNIEnv *env, jclass cls,
        jboolean isAgree) {
    record(env, "KmsHelper.nativeComplianceAgreementCallback", "z", isAgree);
}

JNIEXPORT void JNICALL Java_com_belsalix_gameclientlib3_KmsHelper_nativeAppUpdateCallback(JNIEnv *env, jclass cls) {
    record(env, "KmsHelper.nativeAppUpdateCallback", "");
}

JNIEXPORT void JNICALL Java_com_belsalix_xsdk_AdsWrapper_nativeOnAdsResult(JNIEnv *env, jclass cls,
        jstring className, jint code, jstring msg) {
    record(env, "AdsWrapper.nativeOnAdsResult", "sis", className, code, msg);
}
