/*
 * Native part of NganjukSakti: the device/signature check, the string pass-through, request
 * signing and the OAuth 1.0 header. Hashing goes through javax.crypto and java.security.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* A Java string as a malloc'd UTF-8 copy; null becomes "". */
static char *utf(JNIEnv *env, jstring s) {
  if (s == NULL) return strdup("");
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *copy = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return copy;
}

static jbyteArray bytes(JNIEnv *env, const char *s, size_t n) {
  jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
  (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) s);
  return a;
}

/* Mac.getInstance(alg), init with the key, doFinal(data). */
static jbyteArray hmac(JNIEnv *env, const char *alg, const char *key, const char *data) {
  /* HMAC pads a short key with zero bytes, so an empty key signs like the key "\0"; SecretKeySpec
   * refuses an empty key. */
  size_t keyLength = strlen(key);
  jbyteArray keyBytes = bytes(env, keyLength ? key : "", keyLength ? keyLength : 1);
  jclass specClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
  jobject spec = (*env)->NewObject(env, specClass,
      (*env)->GetMethodID(env, specClass, "<init>", "([BLjava/lang/String;)V"),
      keyBytes, (*env)->NewStringUTF(env, alg));
  jclass macClass = (*env)->FindClass(env, "javax/crypto/Mac");
  jobject mac = (*env)->CallStaticObjectMethod(env, macClass,
      (*env)->GetStaticMethodID(env, macClass, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Mac;"),
      (*env)->NewStringUTF(env, alg));
  if ((*env)->ExceptionCheck(env)) return NULL;
  (*env)->CallVoidMethod(env, mac,
      (*env)->GetMethodID(env, macClass, "init", "(Ljava/security/Key;)V"), spec);
  if ((*env)->ExceptionCheck(env)) return NULL;
  return (jbyteArray) (*env)->CallObjectMethod(env, mac,
      (*env)->GetMethodID(env, macClass, "doFinal", "([B)[B"), bytes(env, data, strlen(data)));
}

static jstring hex(JNIEnv *env, jbyteArray a) {
  jsize n = (*env)->GetArrayLength(env, a);
  jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
  char *out = malloc(2 * n + 1);
  for (jsize i = 0; i < n; i++) sprintf(out + 2 * i, "%02x", (unsigned char) b[i]);
  out[2 * n] = 0;
  (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
  jstring result = (*env)->NewStringUTF(env, out);
  free(out);
  return result;
}

/* RFC 3986 percent-encoding, as OAuth 1.0 asks for. */
static char *enc(const char *s) {
  char *out = malloc(3 * strlen(s) + 1), *o = out;
  for (; *s; s++) {
    unsigned char c = (unsigned char) *s;
    if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
        c == '-' || c == '.' || c == '_' || c == '~') {
      *o++ = (char) c;
    } else {
      o += sprintf(o, "%%%02X", c);
    }
  }
  *o = 0;
  return out;
}

typedef struct { char *key, *value; } param;

static int byKeyThenValue(const void *a, const void *b) {
  const param *p = a, *q = b;
  int c = strcmp(p->key, q->key);
  return c ? c : strcmp(p->value, q->value);
}

static void add(param *params, int *n, const char *key, const char *value) {
  params[*n].key = enc(key);
  params[*n].value = enc(value);
  (*n)++;
}

/* Compares the key with the hex SHA-256 digest of the app's first signing certificate. */
JNIEXPORT jboolean JNICALL
Java_com_galtedor_sharedoffline_nnativeLibs_NganjukSakti_devSakti(JNIEnv *env, jobject self,
    jobject context, jstring key) {
  jclass contextClass = (*env)->GetObjectClass(env, context);
  jobject pm = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env, contextClass,
      "getPackageManager", "()Landroid/content/pm/PackageManager;"));
  jobject name = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env, contextClass,
      "getPackageName", "()Ljava/lang/String;"));
  jobject info = (*env)->CallObjectMethod(env, pm, (*env)->GetMethodID(env,
      (*env)->GetObjectClass(env, pm), "getPackageInfo",
      "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;"), name, 64 /* GET_SIGNATURES */);
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionClear(env);
    return JNI_FALSE;
  }
  jobjectArray signatures = (jobjectArray) (*env)->GetObjectField(env, info, (*env)->GetFieldID(env,
      (*env)->GetObjectClass(env, info), "signatures", "[Landroid/content/pm/Signature;"));
  if (signatures == NULL || (*env)->GetArrayLength(env, signatures) == 0) return JNI_FALSE;
  jobject signature = (*env)->GetObjectArrayElement(env, signatures, 0);
  jobject certificate = (*env)->CallObjectMethod(env, signature, (*env)->GetMethodID(env,
      (*env)->GetObjectClass(env, signature), "toByteArray", "()[B"));
  jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
  jobject digest = (*env)->CallStaticObjectMethod(env, digestClass, (*env)->GetStaticMethodID(env,
      digestClass, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
      (*env)->NewStringUTF(env, "SHA-256"));
  jbyteArray hash = (jbyteArray) (*env)->CallObjectMethod(env, digest,
      (*env)->GetMethodID(env, digestClass, "digest", "([B)[B"), certificate);
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionClear(env);
    return JNI_FALSE;
  }
  char *expected = utf(env, hex(env, hash)), *given = utf(env, key);
  jboolean same = strcmp(expected, given) == 0;
  free(expected);
  free(given);
  return same;
}

JNIEXPORT jstring JNICALL
Java_com_galtedor_sharedoffline_nnativeLibs_NganjukSakti_ads(JNIEnv *env, jobject self,
    jobject context, jstring path) {
  return path;
}

JNIEXPORT jstring JNICALL
Java_com_galtedor_sharedoffline_nnativeLibs_NganjukSakti_decrypt(JNIEnv *env, jobject self,
    jobject context, jstring key, jstring text) {
  return text;
}

/* Lowercase hex HMAC-SHA256 of the text under the key. */
JNIEXPORT jstring JNICALL
Java_com_galtedor_sharedoffline_nnativeLibs_NganjukSakti_sign(JNIEnv *env, jobject self,
    jobject context, jstring text, jstring key) {
  char *t = utf(env, text), *k = utf(env, key);
  jbyteArray mac = hmac(env, "HmacSHA256", k, t);
  free(t);
  free(k);
  return mac == NULL ? NULL : hex(env, mac);
}

/*
 * The OAuth 1.0 Authorization header (HMAC-SHA1) for a request: base is the URL without its
 * query, query its decoded "a=1&b=2" part, k and s the consumer key and secret, t and x the token
 * and its secret. An empty token is left out.
 */
JNIEXPORT jstring JNICALL
Java_com_galtedor_sharedoffline_nnativeLibs_NganjukSakti_oauth(JNIEnv *env, jobject self,
    jobject context, jstring key, jstring base, jstring query, jstring k, jstring s, jstring t,
    jstring x, jstring method) {
  char *cBase = utf(env, base), *cQuery = utf(env, query), *cK = utf(env, k), *cS = utf(env, s),
      *cT = utf(env, t), *cX = utf(env, x), *cMethod = utf(env, method);
  char nonce[33], timestamp[21];
  FILE *random = fopen("/dev/urandom", "rb");
  unsigned char r[16] = {0};
  if (random != NULL) {
    fread(r, 1, sizeof r, random);
    fclose(random);
  }
  for (int i = 0; i < 16; i++) sprintf(nonce + 2 * i, "%02x", r[i]);
  sprintf(timestamp, "%ld", (long) time(NULL));

  int n = 0, capacity = 6;
  for (char *c = cQuery; *c; c++) if (*c == '&') capacity++;
  param *params = malloc(sizeof(param) * (capacity + 1));
  char *rest = cQuery, *pair;
  while ((pair = strsep(&rest, "&")) != NULL) {
    if (!*pair) continue;
    char *eq = strchr(pair, '=');
    if (eq) *eq = 0;
    add(params, &n, pair, eq ? eq + 1 : "");
  }
  int first = n;
  add(params, &n, "oauth_consumer_key", cK);
  add(params, &n, "oauth_nonce", nonce);
  add(params, &n, "oauth_signature_method", "HMAC-SHA1");
  add(params, &n, "oauth_timestamp", timestamp);
  if (*cT) add(params, &n, "oauth_token", cT);
  add(params, &n, "oauth_version", "1.0");
  int oauthEnd = n;

  /* The header lists the oauth_* parameters, before they are sorted with the query's. */
  size_t size = 64;
  for (int i = 0; i < n; i++) size += strlen(params[i].key) + strlen(params[i].value) + 8;
  char *header = malloc(size + 256);
  strcpy(header, "OAuth ");
  for (int i = first; i < oauthEnd; i++) {
    sprintf(header + strlen(header), "%s=\"%s\", ", params[i].key, params[i].value);
  }

  qsort(params, n, sizeof(param), byKeyThenValue);
  char *normalized = calloc(size, 1);
  for (int i = 0; i < n; i++) {
    sprintf(normalized + strlen(normalized), "%s%s=%s", i ? "&" : "", params[i].key, params[i].value);
  }
  char *eMethod = enc(cMethod), *eBase = enc(cBase), *eNormalized = enc(normalized);
  char *baseString = malloc(strlen(eMethod) + strlen(eBase) + strlen(eNormalized) + 3);
  sprintf(baseString, "%s&%s&%s", eMethod, eBase, eNormalized);
  char *eS = enc(cS), *eX = enc(cX);
  char *signingKey = malloc(strlen(eS) + strlen(eX) + 2);
  sprintf(signingKey, "%s&%s", eS, eX);

  jstring result = NULL;
  jbyteArray mac = hmac(env, "HmacSHA1", signingKey, baseString);
  if (mac != NULL) {
    jclass base64 = (*env)->FindClass(env, "android/util/Base64");
    jstring encoded = (jstring) (*env)->CallStaticObjectMethod(env, base64,
        (*env)->GetStaticMethodID(env, base64, "encodeToString", "([BI)Ljava/lang/String;"),
        mac, 2 /* NO_WRAP */);
    char *signature = utf(env, encoded), *eSignature = enc(signature);
    sprintf(header + strlen(header), "oauth_signature=\"%s\"", eSignature);
    result = (*env)->NewStringUTF(env, header);
    free(signature);
    free(eSignature);
  }

  for (int i = 0; i < n; i++) {
    free(params[i].key);
    free(params[i].value);
  }
  free(params);
  free(header);
  free(normalized);
  free(eMethod);
  free(eBase);
  free(eNormalized);
  free(baseString);
  free(eS);
  free(eX);
  free(signingKey);
  free(cBase);
  free(cQuery);
  free(cK);
  free(cS);
  free(cT);
  free(cX);
  free(cMethod);
  return result;
}
