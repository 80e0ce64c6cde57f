/*
 * Stand-in for the engine's native side (libgame), which is not part of this repository.
 * It implements every native method the Java layer declares: GameThread.runGame runs the frame
 * loop (handleEvents, then render) until CAndroidApplication.stop is called on the game thread;
 * every other call is written to android.util.Log under the tag "GameEngine" with its arguments.
 * isDebugAssembly answers false and purchase checks answer unpaid. No drawing, no game.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <unistd.h>

#define TAG "GameEngine"

static __thread int stop_requested;
static __thread long frames;

static void log_line(JNIEnv *env, const char *fmt, ...)
{
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "%s: %s\n", TAG, buf);
        return;
    }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, TAG);
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Logs name(text followed by rest) for the calls that carry a string; a null string is shown as null. */
static void log_string_call(JNIEnv *env, const char *name, jstring s, const char *rest)
{
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    log_line(env, "%s(%s%s)", name, chars ? chars : "null", rest);
    if (chars)
        (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Logs name(text, number) for the calls that carry a string and a number. */
static void log_string_int_call(JNIEnv *env, const char *name, jstring s, jint n)
{
    char rest[32];
    snprintf(rest, sizeof rest, ", %d", n);
    log_string_call(env, name, s, rest);
}

/* ---- com.telvinix.sf.GameThread ---- */

JNIEXPORT void JNICALL Java_com_telvinix_sf_GameThread_runGame(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID handleEvents = (*env)->GetMethodID(env, cls, "handleEvents", "()V");
    jmethodID render = (*env)->GetMethodID(env, cls, "render", "()V");
    stop_requested = 0;
    frames = 0;
    log_line(env, "runGame: start");
    while (!stop_requested) {
        (*env)->CallVoidMethod(env, thiz, handleEvents);
        if ((*env)->ExceptionCheck(env))
            return;
        if (stop_requested)
            break;
        (*env)->CallVoidMethod(env, thiz, render);
        if ((*env)->ExceptionCheck(env))
            return;
        usleep(16000);
    }
    log_line(env, "runGame: end after %ld frames", frames);
}

/* ---- com.telvinix.sf.CAndroidApplication ---- */

#define APP(name) Java_com_telvinix_sf_CAndroidApplication_##name

JNIEXPORT void JNICALL APP(appDraw)(JNIEnv *env, jclass cls)
{
    log_line(env, "appDraw() frame %ld", ++frames);
}

#define POINTER_CALL(name) \
    JNIEXPORT void JNICALL APP(name)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y) \
    { log_line(env, #name "(%d, %.1f, %.1f)", id, x, y); }

POINTER_CALL(onTouchBegin)
POINTER_CALL(onTap)
POINTER_CALL(onSwipeLeft)
POINTER_CALL(onSwipeRight)
POINTER_CALL(onSwipeUp)
POINTER_CALL(onSwipeDown)
POINTER_CALL(onDoubleTap)
POINTER_CALL(onTouchEnd)
POINTER_CALL(onTouchMove)
POINTER_CALL(onLongPress)

JNIEXPORT void JNICALL APP(onScroll)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y, jfloat dx, jfloat dy)
{
    log_line(env, "onScroll(%d, %.1f, %.1f, %.1f, %.1f)", id, x, y, dx, dy);
}

#define PLAIN_CALL(name) \
    JNIEXPORT void JNICALL APP(name)(JNIEnv *env, jclass cls) { log_line(env, #name "()"); }

PLAIN_CALL(onSearchButton)
PLAIN_CALL(onBackButton)
PLAIN_CALL(onMenuButton)
PLAIN_CALL(pause)
PLAIN_CALL(resume)

JNIEXPORT void JNICALL APP(stop)(JNIEnv *env, jclass cls)
{
    log_line(env, "stop()");
    stop_requested = 1;
}

JNIEXPORT void JNICALL APP(onRenderRectChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
    log_line(env, "onRenderRectChanged(%d, %d)", width, height);
}

JNIEXPORT jboolean JNICALL APP(isDebugAssembly)(JNIEnv *env, jclass cls)
{
    log_line(env, "isDebugAssembly() = false");
    return JNI_FALSE;
}

/* ---- purchases: com.telvinix.purchase.manager.PurchaseManager ---- */

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnSuccessfull(JNIEnv *env, jclass cls, jstring sku)
{
    log_string_call(env, "OnSuccessfull", sku, "");
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnFail(JNIEnv *env, jclass cls, jstring sku, jint code)
{
    log_string_int_call(env, "OnFail", sku, code);
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnAlreadyPurchased(JNIEnv *env, jclass cls, jstring sku)
{
    log_string_call(env, "OnAlreadyPurchased", sku, "");
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_ResponseProductInfo(JNIEnv *env, jclass cls, jstring sku, jstring price)
{
    const char *chars = price ? (*env)->GetStringUTFChars(env, price, NULL) : NULL;
    char rest[160];
    snprintf(rest, sizeof rest, ", %s", chars ? chars : "null");
    if (chars)
        (*env)->ReleaseStringUTFChars(env, price, chars);
    log_string_call(env, "ResponseProductInfo", sku, rest);
}

/* ---- legacy billing: com.telvinix.billing.InAppBilling ---- */

JNIEXPORT void JNICALL Java_com_telvinix_billing_InAppBilling_onPurchaseEvent(JNIEnv *env, jclass cls, jstring item, jint event)
{
    log_string_int_call(env, "onPurchaseEvent", item, event);
}

JNIEXPORT jboolean JNICALL Java_com_telvinix_billing_InAppBilling_isItemPurchased(JNIEnv *env, jclass cls, jstring item, jstring signature)
{
    log_string_call(env, "isItemPurchased", item, "");
    return JNI_FALSE;
}

/* ---- offers: com.telvinix.alawarservices.DefaultWelberexObserver ---- */

JNIEXPORT void JNICALL Java_com_telvinix_alawarservices_DefaultWelberexObserver_onOfferComplete(JNIEnv *env, jclass cls, jstring offer, jint amount)
{
    log_string_int_call(env, "onOfferComplete", offer, amount);
}

/* ---- Facebook: com.telvinix.facebook.DefaultFacebookCallback ---- */

JNIEXPORT void JNICALL Java_com_telvinix_facebook_DefaultFacebookCallback_OnLoginSuccessful(JNIEnv *env, jclass cls, jstring userId)
{
    log_string_call(env, "OnLoginSuccessful", userId, "");
}

JNIEXPORT void JNICALL Java_com_telvinix_facebook_DefaultFacebookCallback_OnLoginFail(JNIEnv *env, jclass cls)
{
    log_line(env, "OnLoginFail()");
}

JNIEXPORT void JNICALL Java_com_telvinix_facebook_DefaultFacebookCallback_OnMessageShared(JNIEnv *env, jclass cls, jint code)
{
    log_line(env, "OnMessageShared(%d)", code);
}
