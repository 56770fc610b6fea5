/* Stand-in for the native game engine (libmiramolla.so), which is not part of this project.
 * Every native method of the Java side forwards to enginestub.NativeEngine.call with its
 * class-qualified name, its answer kind (V, Z or S) and its boxed arguments. */
#include <jni.h>

/* enginestub.NativeEngine as the loader that loaded this library sees it. */
static jclass engine;

static jobject call(JNIEnv *env, const char *name, const char *kind, int n, jobject *args) {
    jmethodID m = (*env)->GetStaticMethodID(env, engine, "call", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    jobjectArray arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Object"), NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, arr, i, args[i]);
    return (*env)->CallStaticObjectMethod(env, engine, m, (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, kind), arr);
}

static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue v) {
    jclass c = (*env)->FindClass(env, cls);
    return (*env)->CallStaticObjectMethodA(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", sig), &v);
}

static jboolean unboxBoolean(JNIEnv *env, jobject o) {
    if (o == NULL) return JNI_FALSE;
    jclass c = (*env)->FindClass(env, "java/lang/Boolean");
    return (*env)->CallBooleanMethod(env, o, (*env)->GetMethodID(env, c, "booleanValue", "()Z"));
}

/* The GPU's part that GameRenderer.GetRenderSurface reads: EGL has no current context, so its GL
 * is a plain GLImpl, and glReadPixels hands back the pixels that NativeEngine holds. These classes
 * come from the class path's loader, as javax.microedition.khronos.egl.EGLContext does. */
static void noClassInit(JNIEnv *env, jclass cls) {
}

static jlong noCurrentContext(JNIEnv *env, jobject self) {
    return 0;
}

static void readPixels(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h, jint format, jint type, jobject pixels) {
    (*env)->CallStaticVoidMethod(env, engine, (*env)->GetStaticMethodID(env, engine, "readPixels", "(Ljava/nio/Buffer;)V"), pixels);
}

static jclass gpuClass(JNIEnv *env, jobject loader, const char *name) {
    jmethodID loadClass = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/ClassLoader"), "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    return (jclass)(*env)->CallObjectMethod(env, loader, loadClass, (*env)->NewStringUTF(env, name));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    engine = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "enginestub/NativeEngine"));
    jclass egl = (*env)->FindClass(env, "javax/microedition/khronos/egl/EGL");
    jobject loader = (*env)->CallObjectMethod(env, egl, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Class"), "getClassLoader", "()Ljava/lang/ClassLoader;"));
    JNINativeMethod eglMethods[] = {{"_nativeClassInit", "()V", (void *)noClassInit}, {"_eglGetCurrentContext", "()J", (void *)noCurrentContext}};
    JNINativeMethod glMethods[] = {{"_nativeClassInit", "()V", (void *)noClassInit}, {"glReadPixels", "(IIIIIILjava/nio/Buffer;)V", (void *)readPixels}};
    (*env)->RegisterNatives(env, gpuClass(env, loader, "com.google.android.gles_jni.EGLImpl"), eglMethods, 2);
    (*env)->RegisterNatives(env, gpuClass(env, loader, "com.google.android.gles_jni.GLImpl"), glMethods, 2);
    return JNI_VERSION_1_6;
}

JNIEXPORT jboolean JNICALL Java_com_fenvimex_miramolla_BaseActivity_GlueIsDebug(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    return unboxBoolean(env, call(env, "BaseActivity.GlueIsDebug", "Z", 0, args));
}
JNIEXPORT jstring JNICALL Java_com_fenvimex_miramolla_BaseActivity_AnalyticsFlurryTracking(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    return (jstring)call(env, "BaseActivity.AnalyticsFlurryTracking", "S", 0, args);
}
JNIEXPORT jstring JNICALL Java_com_fenvimex_miramolla_BaseActivity_AnalyticsGoogleTracking(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    return (jstring)call(env, "BaseActivity.AnalyticsGoogleTracking", "S", 0, args);
}
JNIEXPORT jboolean JNICALL Java_com_fenvimex_miramolla_GameActivity_ChartboostUsing(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    return unboxBoolean(env, call(env, "GameActivity.ChartboostUsing", "Z", 0, args));
}
JNIEXPORT jstring JNICALL Java_com_fenvimex_miramolla_GameActivity_ChartboostGetAppId(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    return (jstring)call(env, "GameActivity.ChartboostGetAppId", "S", 0, args);
}
JNIEXPORT jstring JNICALL Java_com_fenvimex_miramolla_GameActivity_ChartboostGetAppSignature(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    return (jstring)call(env, "GameActivity.ChartboostGetAppSignature", "S", 0, args);
}
JNIEXPORT jboolean JNICALL Java_com_fenvimex_miramolla_GameActivity_AdXUsing(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    return unboxBoolean(env, call(env, "GameActivity.AdXUsing", "Z", 0, args));
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameActivity_CrashServiceStart(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    call(env, "GameActivity.CrashServiceStart", "V", 0, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_GlueOnCreate(JNIEnv *env, jclass cls, jobject a0, jobject a1) {
    jobject args[] = {a0, a1};
    call(env, "GameRenderer.GlueOnCreate", "V", 2, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_GlueOnInitWindow(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    call(env, "GameRenderer.GlueOnInitWindow", "V", 0, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_GlueOnResizeWindow(JNIEnv *env, jclass cls, jint a0, jint a1) {
    jobject args[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i = a0}), box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i = a1})};
    call(env, "GameRenderer.GlueOnResizeWindow", "V", 2, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_GlueOnResume(JNIEnv *env, jclass cls, jboolean a0) {
    jobject args[] = {box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){.z = a0})};
    call(env, "GameRenderer.GlueOnResume", "V", 1, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_GlueOnFrame(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    call(env, "GameRenderer.GlueOnFrame", "V", 0, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_GlueOnPause(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    call(env, "GameRenderer.GlueOnPause", "V", 0, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_GlueOnTermWindow(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    call(env, "GameRenderer.GlueOnTermWindow", "V", 0, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_GlueOnDestroy(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    call(env, "GameRenderer.GlueOnDestroy", "V", 0, args);
}
JNIEXPORT jboolean JNICALL Java_com_fenvimex_miramolla_GameRenderer_GlueOnBackButton(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    return unboxBoolean(env, call(env, "GameRenderer.GlueOnBackButton", "Z", 0, args));
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_GlueOnTouchBegan(JNIEnv *env, jclass cls, jint a0, jfloat a1, jfloat a2) {
    jobject args[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i = a0}), box(env, "java/lang/Float", "(F)Ljava/lang/Float;", (jvalue){.f = a1}), box(env, "java/lang/Float", "(F)Ljava/lang/Float;", (jvalue){.f = a2})};
    call(env, "GameRenderer.GlueOnTouchBegan", "V", 3, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_GlueOnTouchMoved(JNIEnv *env, jclass cls, jint a0, jfloat a1, jfloat a2) {
    jobject args[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i = a0}), box(env, "java/lang/Float", "(F)Ljava/lang/Float;", (jvalue){.f = a1}), box(env, "java/lang/Float", "(F)Ljava/lang/Float;", (jvalue){.f = a2})};
    call(env, "GameRenderer.GlueOnTouchMoved", "V", 3, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_GlueOnTouchEnded(JNIEnv *env, jclass cls, jint a0, jfloat a1, jfloat a2) {
    jobject args[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i = a0}), box(env, "java/lang/Float", "(F)Ljava/lang/Float;", (jvalue){.f = a1}), box(env, "java/lang/Float", "(F)Ljava/lang/Float;", (jvalue){.f = a2})};
    call(env, "GameRenderer.GlueOnTouchEnded", "V", 3, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_SetUserInputResult(JNIEnv *env, jobject self, jobject a0) {
    jobject args[] = {a0};
    call(env, "GameRenderer.SetUserInputResult", "V", 1, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_GlueOnCapture(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    call(env, "GameRenderer.GlueOnCapture", "V", 0, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GameRenderer_SaveScreenshotResult(JNIEnv *env, jclass cls, jboolean a0) {
    jobject args[] = {box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){.z = a0})};
    call(env, "GameRenderer.SaveScreenshotResult", "V", 1, args);
}
JNIEXPORT jboolean JNICALL Java_com_fenvimex_miramolla_GoogleGameService_GameServiceUsing(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    return unboxBoolean(env, call(env, "GoogleGameService.GameServiceUsing", "Z", 0, args));
}
JNIEXPORT jboolean JNICALL Java_com_fenvimex_miramolla_GoogleGameService_GameServiceDebug(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    return unboxBoolean(env, call(env, "GoogleGameService.GameServiceDebug", "Z", 0, args));
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GoogleGameService_GameServiceClearAchievements(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    call(env, "GoogleGameService.GameServiceClearAchievements", "V", 0, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GoogleGameService_GameServiceLoadAchievement(JNIEnv *env, jclass cls, jobject a0) {
    jobject args[] = {a0};
    call(env, "GoogleGameService.GameServiceLoadAchievement", "V", 1, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GoogleGameService_GameServiceLoginSuccess(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    call(env, "GoogleGameService.GameServiceLoginSuccess", "V", 0, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_GoogleGameService_GameServiceLoginFailure(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    call(env, "GoogleGameService.GameServiceLoginFailure", "V", 0, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_MovieManager_onMoviePlayerStart(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    call(env, "MovieManager.onMoviePlayerStart", "V", 0, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_miramolla_MovieManager_onMoviePlayerFinish(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    call(env, "MovieManager.onMoviePlayerFinish", "V", 0, args);
}
JNIEXPORT jboolean JNICALL Java_com_fenvimex_miramolla_MovieManager_onMovieOptionTouchSkip(JNIEnv *env, jclass cls) {
    jobject args[] = {NULL};
    return unboxBoolean(env, call(env, "MovieManager.onMovieOptionTouchSkip", "Z", 0, args));
}
JNIEXPORT void JNICALL Java_com_fenvimex_nbframework_NBAndroid_SetUITextDefaultSelectText(JNIEnv *env, jclass cls, jobject a0, jobject a1) {
    jobject args[] = {a0, a1};
    call(env, "NBAndroid.SetUITextDefaultSelectText", "V", 2, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_nbframework_NBAndroid_SetUserInputResult(JNIEnv *env, jclass cls, jobject a0, jboolean a1) {
    jobject args[] = {a0, box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){.z = a1})};
    call(env, "NBAndroid.SetUserInputResult", "V", 2, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_nbframework_NBAndroid_onShowDialogFinished(JNIEnv *env, jclass cls, jboolean a0) {
    jobject args[] = {box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){.z = a0})};
    call(env, "NBAndroid.onShowDialogFinished", "V", 1, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_FenvimexPlatformListenerNative_onDashboardClosed(JNIEnv *env, jobject self) {
    jobject args[] = {NULL};
    call(env, "FenvimexPlatformListenerNative.onDashboardClosed", "V", 0, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_FenvimexPlatformListenerNative_onDashboardOpened(JNIEnv *env, jobject self, jint a0) {
    jobject args[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i = a0})};
    call(env, "FenvimexPlatformListenerNative.onDashboardOpened", "V", 1, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_FenvimexPlatformListenerNative_onLoggedOut(JNIEnv *env, jobject self) {
    jobject args[] = {NULL};
    call(env, "FenvimexPlatformListenerNative.onLoggedOut", "V", 0, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_FenvimexPlatformListenerNative_onConnect(JNIEnv *env, jobject self, jint a0, jobject a1) {
    jobject args[] = {box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){.i = a0}), a1};
    call(env, "FenvimexPlatformListenerNative.onConnect", "V", 2, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_openiab_IABManagerNativeListener_onSetupCompleted(JNIEnv *env, jobject self, jobject a0) {
    jobject args[] = {a0};
    call(env, "IABManagerNativeListener.onSetupCompleted", "V", 1, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_openiab_IABManagerNativeListener_onSkuDetailCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2) {
    jobject args[] = {a0, a1, a2};
    call(env, "IABManagerNativeListener.onSkuDetailCompleted", "V", 3, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_openiab_IABManagerNativeListener_onQueryPurchasesCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    jobject args[] = {a0, a1};
    call(env, "IABManagerNativeListener.onQueryPurchasesCompleted", "V", 2, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_openiab_IABManagerNativeListener_onPurchaseCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    jobject args[] = {a0, a1};
    call(env, "IABManagerNativeListener.onPurchaseCompleted", "V", 2, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_openiab_IABManagerNativeListener_onConsumeCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    jobject args[] = {a0, a1};
    call(env, "IABManagerNativeListener.onConsumeCompleted", "V", 2, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_purchase_PurchaseManagerListenerNative_onSetupCompleted(JNIEnv *env, jobject self, jobject a0) {
    jobject args[] = {a0};
    call(env, "PurchaseManagerListenerNative.onSetupCompleted", "V", 1, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_purchase_PurchaseManagerListenerNative_onSkuDetailCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2) {
    jobject args[] = {a0, a1, a2};
    call(env, "PurchaseManagerListenerNative.onSkuDetailCompleted", "V", 3, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_purchase_PurchaseManagerListenerNative_onQueryPurchasesCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    jobject args[] = {a0, a1};
    call(env, "PurchaseManagerListenerNative.onQueryPurchasesCompleted", "V", 2, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_purchase_PurchaseManagerListenerNative_onPurchaseCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    jobject args[] = {a0, a1};
    call(env, "PurchaseManagerListenerNative.onPurchaseCompleted", "V", 2, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_purchase_PurchaseManagerListenerNative_onConsumeCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    jobject args[] = {a0, a1};
    call(env, "PurchaseManagerListenerNative.onConsumeCompleted", "V", 2, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_social_SocialManagerListenerNative_onLoginCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2) {
    jobject args[] = {a0, a1, a2};
    call(env, "SocialManagerListenerNative.onLoginCompleted", "V", 3, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_social_SocialManagerListenerNative_onLogoutCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    jobject args[] = {a0, a1};
    call(env, "SocialManagerListenerNative.onLogoutCompleted", "V", 2, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_social_SocialManagerListenerNative_onUserInfoCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2) {
    jobject args[] = {a0, a1, a2};
    call(env, "SocialManagerListenerNative.onUserInfoCompleted", "V", 3, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_social_SocialManagerListenerNative_onFriendListCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2) {
    jobject args[] = {a0, a1, a2};
    call(env, "SocialManagerListenerNative.onFriendListCompleted", "V", 3, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_social_SocialManagerListenerNative_onPublishFeedCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    jobject args[] = {a0, a1};
    call(env, "SocialManagerListenerNative.onPublishFeedCompleted", "V", 2, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_social_SocialManagerListenerNative_onInviteUserCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2) {
    jobject args[] = {a0, a1, a2};
    call(env, "SocialManagerListenerNative.onInviteUserCompleted", "V", 3, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_social_SocialManagerListenerNative_onInviteListCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2) {
    jobject args[] = {a0, a1, a2};
    call(env, "SocialManagerListenerNative.onInviteListCompleted", "V", 3, args);
}
JNIEXPORT void JNICALL Java_com_fenvimex_platform_social_SocialManagerListenerNative_onRemoveInviteCompleted(JNIEnv *env, jobject self, jobject a0, jobject a1) {
    jobject args[] = {a0, a1};
    call(env, "SocialManagerListenerNative.onRemoveInviteCompleted", "V", 2, args);
}
