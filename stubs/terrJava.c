/*
 * Stand-in for the engine: the terrJava support library that the engine ships in
 * library/terrJava/libs. Each Java_com_tibco_terr_TerrJava_native* function hands its call
 * to the stand-in's Java evaluator (enginestub.Engine), which is loaded from
 * $TERR_HOME/lib/engine.jar by a URLClassLoader whose parent is TerrJava's own class loader.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static jclass g_engine = NULL;

static jclass engine(JNIEnv *env, jclass terrJava)
{
  if (g_engine != NULL) return g_engine;
  const char *home = getenv("TERR_HOME");
  char path[4096];
  snprintf(path, sizeof path, "%s/lib/engine.jar", home == NULL ? "." : home);

  jclass fileClass = (*env)->FindClass(env, "java/io/File");
  jobject file = (*env)->NewObject(env, fileClass, (*env)->GetMethodID(env, fileClass, "<init>", "(Ljava/lang/String;)V"),
                                   (*env)->NewStringUTF(env, path));
  jobject uri = (*env)->CallObjectMethod(env, file, (*env)->GetMethodID(env, fileClass, "toURI", "()Ljava/net/URI;"));
  jclass uriClass = (*env)->FindClass(env, "java/net/URI");
  jobject url = (*env)->CallObjectMethod(env, uri, (*env)->GetMethodID(env, uriClass, "toURL", "()Ljava/net/URL;"));
  if ((*env)->ExceptionCheck(env)) return NULL;
  jobjectArray urls = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/net/URL"), url);

  jclass classClass = (*env)->FindClass(env, "java/lang/Class");
  jobject parent = (*env)->CallObjectMethod(env, terrJava,
                                            (*env)->GetMethodID(env, classClass, "getClassLoader", "()Ljava/lang/ClassLoader;"));
  jclass loaderClass = (*env)->FindClass(env, "java/net/URLClassLoader");
  jobject loader = (*env)->NewObject(env, loaderClass,
                                     (*env)->GetMethodID(env, loaderClass, "<init>", "([Ljava/net/URL;Ljava/lang/ClassLoader;)V"),
                                     urls, parent);
  jobject cls = (*env)->CallObjectMethod(env, loader,
                                         (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
                                         (*env)->NewStringUTF(env, "enginestub.Engine"));
  if ((*env)->ExceptionCheck(env)) return NULL;
  g_engine = (jclass)(*env)->NewGlobalRef(env, cls);
  return g_engine;
}

/* The evaluator's static method of this name and signature, or NULL with an exception pending. */
static jmethodID method(JNIEnv *env, jclass terrJava, const char *name, const char *sig)
{
  jclass cls = engine(env, terrJava);
  return cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, sig);
}

#define STRING_CALL(name, sig, ...) \
  jmethodID m = method(env, cls, name, sig); \
  return m == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethod(env, g_engine, m, ##__VA_ARGS__)

JNIEXPORT jstring JNICALL Java_com_tibco_terr_TerrJava_nativeCreateEngineConnection(JNIEnv *env, jclass cls, jstring parameters)
{
  STRING_CALL("createEngineConnection", "(Ljava/lang/String;)Ljava/lang/String;", parameters);
}

JNIEXPORT jstring JNICALL Java_com_tibco_terr_TerrJava_nativeDestroyEngineConnection(JNIEnv *env, jclass cls)
{
  STRING_CALL("destroyEngineConnection", "()Ljava/lang/String;");
}

JNIEXPORT jboolean JNICALL Java_com_tibco_terr_TerrJava_nativeHasEngineConnection(JNIEnv *env, jclass cls)
{
  jmethodID m = method(env, cls, "hasEngineConnection", "()Z");
  return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, g_engine, m);
}

JNIEXPORT jstring JNICALL Java_com_tibco_terr_TerrJava_nativeGetDefaultParameters(JNIEnv *env, jclass cls)
{
  STRING_CALL("getDefaultParameters", "()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL Java_com_tibco_terr_TerrJava_nativeGetCurrentParameters(JNIEnv *env, jclass cls)
{
  STRING_CALL("getCurrentParameters", "()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL Java_com_tibco_terr_TerrJava_nativeGetLastErrorMessage(JNIEnv *env, jclass cls)
{
  STRING_CALL("getLastErrorMessage", "()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL Java_com_tibco_terr_TerrJava_nativeEngineExecute(JNIEnv *env, jclass cls, jstring command, jboolean includeReturnValues)
{
  STRING_CALL("engineExecute", "(Ljava/lang/String;Z)Ljava/lang/String;", command, includeReturnValues);
}

JNIEXPORT jstring JNICALL Java_com_tibco_terr_TerrJava_nativeEvaluateInteractive(JNIEnv *env, jclass cls, jstring command)
{
  STRING_CALL("evaluateInteractive", "(Ljava/lang/String;)Ljava/lang/String;", command);
}

JNIEXPORT jstring JNICALL Java_com_tibco_terr_TerrJava_nativeEvaluateToString(JNIEnv *env, jclass cls, jstring command)
{
  STRING_CALL("evaluateToString", "(Ljava/lang/String;)Ljava/lang/String;", command);
}

JNIEXPORT void JNICALL Java_com_tibco_terr_TerrJava_nativeInterrupt(JNIEnv *env, jclass cls)
{
  jmethodID m = method(env, cls, "interrupt", "()V");
  if (m != NULL) (*env)->CallStaticVoidMethod(env, g_engine, m);
}
