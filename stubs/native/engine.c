/* Stand-in for the game's native engine libraries (libapp.so): logs each call (tag "engine"), gives plain answers. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define N 8192
#define J(r, c, m, ...) JNIEXPORT r JNICALL Java_com_evrevel_##c##_##m(JNIEnv *e, jclass k, ##__VA_ARGS__)
#define V(c, m) J(void, c, m) { lg(e, #m, ""); }
#define R(r, c, m, v) J(r, c, m) { lg(e, #m, ""); return v; }

static size_t ap(char *b, size_t n, const char *f, ...)
{
  va_list a; va_start(a, f);
  int r = vsnprintf(b + n, N - n, f, a);
  va_end(a);
  return n + r < N ? n + r : N - 1;
}

/* Fewest decimals (at least one) that read back as the same float: 10.0, 0.25 */
static size_t fl(char *b, size_t n, double x)
{
  size_t m; int d = 0;
  do m = ap(b, n, "%.*f", ++d, x); while (d < 9 && strtof(b + n, NULL) != (float)x);
  return m;
}

static size_t str(JNIEnv *e, char *b, size_t n, jstring s)
{
  if (!s) return ap(b, n, "null");
  const char *c = (*e)->GetStringUTFChars(e, s, NULL);
  n = ap(b, n, "%s", c);
  (*e)->ReleaseStringUTFChars(e, s, c);
  return n;
}

/* Logs m and the arguments, typed by t: i int, j long, z boolean, f float, s String, o object,
   I int[], F float[], S String[] (arrays as [a, b]). */
static void lg(JNIEnv *e, const char *m, const char *t, ...)
{
  char b[N]; size_t n = ap(b, 0, "%s", m);
  va_list a; va_start(a, t);
  for (; *t; t++) {
    n = ap(b, n, " ");
    switch (*t) {
    case 'i': n = ap(b, n, "%d", va_arg(a, jint)); break;
    case 'j': n = ap(b, n, "%lld", (long long)va_arg(a, jlong)); break;
    case 'z': n = ap(b, n, va_arg(a, int) ? "true" : "false"); break;
    case 'f': n = fl(b, n, va_arg(a, double)); break;
    case 's': n = str(e, b, n, va_arg(a, jstring)); break;
    case 'o': n = ap(b, n, va_arg(a, jobject) ? "object" : "null"); break;
    default: {
      jarray r = va_arg(a, jarray);
      if (!r) { n = ap(b, n, "null"); break; }
      n = ap(b, n, "[");
      for (jsize i = 0, l = (*e)->GetArrayLength(e, r); i < l; i++) {
        if (i) n = ap(b, n, ", ");
        if (*t == 'I') { jint v; (*e)->GetIntArrayRegion(e, r, i, 1, &v); n = ap(b, n, "%d", v); }
        else if (*t == 'F') { jfloat v; (*e)->GetFloatArrayRegion(e, r, i, 1, &v); n = fl(b, n, v); }
        else { jobject s = (*e)->GetObjectArrayElement(e, r, i); n = str(e, b, n, s); (*e)->DeleteLocalRef(e, s); }
      }
      n = ap(b, n, "]");
    }
    }
  }
  va_end(a);
  jclass c = (*e)->FindClass(e, "android/util/Log");
  jstring g = (*e)->NewStringUTF(e, "engine"), s = (*e)->NewStringUTF(e, b);
  (*e)->CallStaticIntMethod(e, c, (*e)->GetStaticMethodID(e, c, "d", "(Ljava/lang/String;Ljava/lang/String;)I"), g, s);
  (*e)->DeleteLocalRef(e, g); (*e)->DeleteLocalRef(e, s); (*e)->DeleteLocalRef(e, c);
}

/* Extraction: 4096 bytes, 1024 more on each currentExtractedBytes query; start() begins it anew. */
static jint extracted;

V(ext_SuperSonic, videoLoadSuccess)
V(ext_SuperSonic, videoLoadFailure)
V(ext_SuperSonic, videoWillClose)
V(ext_SuperSonic, offerwallWillClose)
V(ext_SuperSonic, onNoOfferwall)

J(void, ext_Facebook, onLogIn, jint p, jlong uid) { lg(e, "onLogIn", "ij", p, uid); }
J(void, ext_Facebook, onLogOut, jint p) { lg(e, "onLogOut", "i", p); }
J(void, ext_Facebook, onGetProfile, jint p, jlong uid, jstring tp, jstring fn, jstring ln, jstring em, jstring gd, jint min, jint max)
{ lg(e, "onGetProfile", "ijsssssii", p, uid, tp, fn, ln, em, gd, min, max); }
J(void, ext_Facebook, onGetRequests, jint p, jobjectArray ids, jint count) { lg(e, "onGetRequests", "iSi", p, ids, count); }
J(void, ext_Facebook, onGetFriends, jint p, jobjectArray ids, jint count) { lg(e, "onGetFriends", "iSi", p, ids, count); }
J(void, ext_Facebook, onDeleteRequest, jint p, jint err) { lg(e, "onDeleteRequest", "ii", p, err); }
J(void, ext_Facebook, onPostRequest, jint p, jint err) { lg(e, "onPostRequest", "ii", p, err); }
J(void, ext_Facebook, onNewsFeed, jint p, jint err) { lg(e, "onNewsFeed", "ii", p, err); }

V(ext_GPGS, onConnected)
V(ext_GPGS, onDisconnected)

V(igl_TextView, keyboardEnterKey)
V(igl_TextView, keyboardClosed)
J(void, igl_TextView, updateText, jstring s) { lg(e, "updateText", "s", s); }

V(igl_Video, onVideoComplete)

R(jstring, igl_Helper, getLoggerString, (*e)->NewStringUTF(e, "stand-in engine log"))
R(jlong, igl_Helper, getCrashUserId, 1)
R(jlong, igl_Helper, getCrashRealmId, 2)
R(jstring, igl_Helper, getCrashMessage, (*e)->NewStringUTF(e, "stand-in crash message"))
J(void, igl_Helper, onGetEmailContacts, jobjectArray names, jobjectArray emails) { lg(e, "onGetEmailContacts", "SS", names, emails); }
J(void, igl_Helper, onGetPhoneContacts, jobjectArray names, jobjectArray numbers) { lg(e, "onGetPhoneContacts", "SS", names, numbers); }

V(igl_Browser, onHideBrowser)
V(igl_Browser, onError)
V(igl_Browser, clearCache)
R(jstring, igl_Browser, getCachePath, NULL)

J(void, igl_Activity, setupBreakpad, jstring path) { lg(e, "setupBreakpad", "s", path); }
R(jstring, igl_Activity, getHockeyAppId, (*e)->NewStringUTF(e, "0123456789abcdef0123456789abcdef"))
J(void, igl_Activity, setCrash, jstring id, jstring ident, jint ts) { lg(e, "setCrash", "ssi", id, ident, ts); }
J(void, igl_Activity, onFocusChanged, jboolean f) { lg(e, "onFocusChanged", "z", f); }
J(void, igl_Activity, openURL, jstring url) { lg(e, "openURL", "s", url); }
J(void, igl_Activity, pruneMemory, jboolean ui) { lg(e, "pruneMemory", "z", ui); }

V(igl_AudioHelper, suspendMusicPlayback)
V(igl_AudioHelper, resumeMusicPlayback)

J(void, igl_GlSurfaceView, finishRefresh, jfloat s) { lg(e, "finishRefresh", "f", s); }
V(igl_GlSurfaceView, suspend)
V(igl_GlSurfaceView, destroySurface)
J(void, igl_GlSurfaceView, changeSurface, jobject s) { lg(e, "changeSurface", "o", s); }
R(jboolean, igl_GlSurfaceView, resume, JNI_TRUE)
R(jboolean, igl_GlSurfaceView, isExtracted, extracted >= 4096)
R(jint, igl_GlSurfaceView, currentExtractedBytes, extracted < 4096 ? extracted += 1024 : extracted)
R(jint, igl_GlSurfaceView, totalExtractedBytes, 4096)
V(igl_GlSurfaceView, back)
J(void, igl_GlSurfaceView, beginTouch, jint id, jfloat x, jfloat y) { lg(e, "beginTouch", "iff", id, x, y); }
J(void, igl_GlSurfaceView, endTouch, jint id, jfloat x, jfloat y) { lg(e, "endTouch", "iff", id, x, y); }
J(void, igl_GlSurfaceView, moveTouches, jintArray id, jfloatArray x, jfloatArray y) { lg(e, "moveTouches", "IFF", id, x, y); }
J(void, igl_GlSurfaceView, cancelTouches, jintArray id, jfloatArray x, jfloatArray y) { lg(e, "cancelTouches", "IFF", id, x, y); }
J(void, igl_GlSurfaceView, start) { lg(e, "start", ""); extracted = 0; }
V(igl_GlSurfaceView, destroy)
R(jboolean, igl_GlSurfaceView, isPortrait, JNI_FALSE)
V(igl_GlSurfaceView, startRefresh)
J(void, igl_GlSurfaceView, forceStopBackgroundTask, jint ptr) { lg(e, "forceStopBackgroundTask", "i", ptr); }

R(jboolean, igl_Application, useOBB, JNI_TRUE)
R(jboolean, igl_Application, isFinal, JNI_FALSE)
R(jboolean, igl_Application, isStaging, JNI_FALSE)
R(jboolean, igl_Application, isQA, JNI_FALSE)
J(void, igl_Application, onDialogCallback, jint v) { lg(e, "onDialogCallback", "i", v); }

J(void, igl_NotificationService, registerPushToken, jstring token) { lg(e, "registerPushToken", "s", token); }
