/*
 * STAND-IN for libBelvolixCard.so, the card-reader module's native driver behind
 * com.belvolix.card.CardNative. The real driver talks to the module on the serial port and can't
 * be had; this one reads the card from the card file of the module stand-in (stubs/card_module.py,
 * format in its header): `<devPath>.card`, where devPath is the path
 * given to openSerial. The file is read at every call; it is UTF-8, one key=value per line, blank
 * lines and lines starting with '#' ignored; a later line with the same key wins.
 *
 * Keys read, per native (a read needs the given kind; "no card" = no devPath, no file, no kind
 * or kind=none):
 *   readChipCard, readChipCardBJ  kind=contact; cardNo=chip.cardNo (required), idCardNo=chip.idCardNo,
 *                                 name=chip.name, districtCode=chip.districtCode, ssckey=chip.ssckey
 *   readDGyh                      kind=contact; cardNo=dgyh.cardNo (required)
 *   readXM4442                    kind=contact; cardNo=smyk.cardNo (required)
 *   readTSicardNingbo             kind=contact; cardNo=nbsb.cardNo (required),
 *                                 "computerId|cardNo|idCardNo|name|sex|districtCode"
 *   readBank                      kind=contact; cardNo=bank.cardNo (required)
 *   readSXJC, readSXJC1           kind=contact; cardNo=sxjc.cardNo / sxjc1.cardNo (required)
 *   readIDCard                    kind=idcard; idCardNo=cardNo=id.number (required), name=id.name,
 *                                 sex=id.sex (1 -> 男, 2 -> 女, other values as they are),
 *                                 nation=id.nation (the 2-digit code), birthday=id.birth,
 *                                 address=id.address, expire=id.to, department=id.department
 *   readM1(keyType, key)          kind=m1; key must equal the card's `key` (case-insensitive,
 *                                 default FFFFFFFFFFFF); cardNo=uid (required). keyType is not
 *                                 used: the card file holds only key A, and no caller of this
 *                                 version reads anything but the number.
 *   readM1UID                     kind=m1; cardNo=uid (required)
 *   getVersionName                any kind; cardNo=so.version (required)
 *   checkPSAM                     any kind; cardNo=psam1 (required: absent = no PSAM)
 *   startCardListener(outTime), throughCard
 *                                 CardListenerReData: resultCode 0, resultCardType=kind, resultData=
 *                                 the card's number: uid (m1), chip.cardNo (contact), track2
 *                                 (magstripe, magstripe_enc), barcode (barcode), id.number
 *                                 (idcard). outTime is ignored: the answer is immediate.
 *   sendcommsg(apdu)              "9000" for any APDU while a kind=contact card is in the reader,
 *                                 "" otherwise (the APDU is not interpreted).
 *   openSerial(devPath, baud)     remembers devPath (nothing is opened), 0; closeSerial forgets it, 0.
 *   setLog(level)                 stores the level (nothing is logged); stopCardListener: 0.
 *   getHexVersionInfo, checkMoudle, updateHex: not stood in for, resultCode -1.
 * No card, another kind or a missing required field gives an object with resultCode -1 and a
 * short errorMsg, never null. Java strings come from NewStringUTF (modified UTF-8: characters
 * outside the BMP are not supported).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MAX_KEYS 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *dev_path;          /* set by openSerial, NULL when closed */
static int log_level;

struct card {
    char *buf;                  /* the file's text, split in place */
    int n;
    char *key[MAX_KEYS];
    char *val[MAX_KEYS];
};

/* Loads `<devPath>.card`; returns 0, or -1 when there is no devPath or no file. */
static int card_load(struct card *c)
{
    char path[4096];
    memset(c, 0, sizeof *c);
    pthread_mutex_lock(&lock);
    int ok = dev_path != NULL && snprintf(path, sizeof path, "%s.card", dev_path) < (int) sizeof path;
    pthread_mutex_unlock(&lock);
    if (!ok)
        return -1;

    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return -1;
    size_t cap = 4096, len = 0, r;
    c->buf = malloc(cap + 1);
    while (c->buf != NULL && (r = fread(c->buf + len, 1, cap - len, f)) > 0) {
        len += r;
        if (len == cap) {
            char *b = realloc(c->buf, 2 * cap + 1);
            if (b == NULL) {
                free(c->buf);
                c->buf = NULL;
            } else {
                c->buf = b;
                cap *= 2;
            }
        }
    }
    fclose(f);
    if (c->buf == NULL)
        return -1;
    c->buf[len] = '\0';

    char *line = c->buf;
    while (line != NULL && *line != '\0') {
        char *next = strchr(line, '\n');
        if (next != NULL)
            *next++ = '\0';
        size_t l = strlen(line);
        if (l > 0 && line[l - 1] == '\r')
            line[l - 1] = '\0';
        char *eq = strchr(line, '=');
        if (line[0] != '#' && eq != NULL && c->n < MAX_KEYS) {
            *eq = '\0';
            c->key[c->n] = line;
            c->val[c->n] = eq + 1;
            c->n++;
        }
        line = next;
    }
    return 0;
}

/* The value of key (the last line with it wins), or NULL. */
static const char *card_get(const struct card *c, const char *key)
{
    for (int i = c->n - 1; i >= 0; i--)
        if (strcmp(c->key[i], key) == 0)
            return c->val[i];
    return NULL;
}

/* The card kind, or NULL when there is no card in the reader. */
static const char *card_kind(const struct card *c)
{
    const char *k = card_get(c, "kind");
    return (k == NULL || k[0] == '\0' || strcmp(k, "none") == 0) ? NULL : k;
}

static void card_free(struct card *c)
{
    free(c->buf);
    c->buf = NULL;
}

/* ---- building the Java objects ---- */

static jobject new_object(JNIEnv *env, const char *cls)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL)
        return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "()V");
    return ctor == NULL ? NULL : (*env)->NewObject(env, c, ctor);
}

static void set_int(JNIEnv *env, jobject o, const char *field, int v)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, field, "I");
    if (f != NULL)
        (*env)->SetIntField(env, o, f, v);
}

static void set_str(JNIEnv *env, jobject o, const char *field, const char *v)
{
    if (v == NULL || (*env)->ExceptionCheck(env))
        return;
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, field, "Ljava/lang/String;");
    jstring s = f == NULL ? NULL : (*env)->NewStringUTF(env, v);
    if (s != NULL)
        (*env)->SetObjectField(env, o, f, s);
}

#define RETURN_DATA "com/belvolix/card/CardNativeReturnData"
#define LISTENER_DATA "com/belvolix/card/CardListenerReData"

/* A CardNativeReturnData with resultCode -1 and errorMsg. */
static jobject failure(JNIEnv *env, const char *msg)
{
    jobject o = new_object(env, RETURN_DATA);
    if (o != NULL) {
        set_int(env, o, "resultCode", -1);
        set_str(env, o, "errorMsg", msg);
    }
    return o;
}

/*
 * The common read: needs a card of `kind` (NULL = any kind, or none) and the key `required`;
 * returns a CardNativeReturnData with resultCode 0 and cardNo = that value, or a failure. On
 * success *c stays loaded for the caller to add fields, and must be freed with card_free.
 */
static jobject read_card(JNIEnv *env, struct card *c, const char *kind, const char *required)
{
    if (card_load(c) != 0)
        return failure(env, "no card file");
    const char *k = card_kind(c);
    const char *v = card_get(c, required);
    const char *err = NULL;
    if (kind != NULL && k == NULL)
        err = "no card";
    else if (kind != NULL && strcmp(k, kind) != 0)
        err = "another kind of card";
    else if (v == NULL)
        err = "field missing";
    if (err != NULL) {
        card_free(c);
        return failure(env, err);
    }
    jobject o = new_object(env, RETURN_DATA);
    if (o == NULL) {
        card_free(c);
        return NULL;            /* an exception is pending */
    }
    set_int(env, o, "resultCode", 0);
    set_str(env, o, "cardNo", v);
    return o;
}

/* A read that only returns cardNo = the value of `required`. */
static jobject read_number(JNIEnv *env, const char *kind, const char *required)
{
    struct card c;
    jobject o = read_card(env, &c, kind, required);
    card_free(&c);
    return o;
}

static jobject read_chip(JNIEnv *env)
{
    struct card c;
    jobject o = read_card(env, &c, "contact", "chip.cardNo");
    if (c.buf != NULL) {
        set_str(env, o, "idCardNo", card_get(&c, "chip.idCardNo"));
        set_str(env, o, "name", card_get(&c, "chip.name"));
        set_str(env, o, "districtCode", card_get(&c, "chip.districtCode"));
        set_str(env, o, "ssckey", card_get(&c, "chip.ssckey"));
    }
    card_free(&c);
    return o;
}

/* The card's number for the listener, or NULL. */
static const char *card_number(const struct card *c, const char *kind)
{
    if (strcmp(kind, "m1") == 0)
        return card_get(c, "uid");
    if (strcmp(kind, "contact") == 0)
        return card_get(c, "chip.cardNo");
    if (strcmp(kind, "magstripe") == 0 || strcmp(kind, "magstripe_enc") == 0)
        return card_get(c, "track2");
    if (strcmp(kind, "barcode") == 0)
        return card_get(c, "barcode");
    if (strcmp(kind, "idcard") == 0)
        return card_get(c, "id.number");
    return NULL;
}

static jobject listen(JNIEnv *env)
{
    struct card c;
    jobject o = new_object(env, LISTENER_DATA);
    if (o == NULL)
        return NULL;
    const char *kind = card_load(&c) == 0 ? card_kind(&c) : NULL;
    const char *number = kind != NULL ? card_number(&c, kind) : NULL;
    if (number != NULL) {
        set_int(env, o, "resultCode", 0);
        set_str(env, o, "resultCardType", kind);
        set_str(env, o, "resultData", number);
    } else {
        set_int(env, o, "resultCode", -1);
    }
    card_free(&c);
    return o;
}

/* ---- the natives ---- */

#define FN(name) Java_com_belvolix_card_CardNative_##name

JNIEXPORT jint JNICALL FN(openSerial)(JNIEnv *env, jobject self, jstring path, jint baud)
{
    (void) self; (void) baud;
    if (path == NULL)
        return -1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL)
        return -1;
    char *copy = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (copy == NULL)
        return -1;
    pthread_mutex_lock(&lock);
    free(dev_path);
    dev_path = copy;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(closeSerial)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    free(dev_path);
    dev_path = NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL FN(setLog)(JNIEnv *env, jobject self, jint level)
{
    (void) env; (void) self;
    log_level = level;
}

JNIEXPORT jobject JNICALL FN(startCardListener)(JNIEnv *env, jobject self, jstring outTime)
{
    (void) self; (void) outTime;
    return listen(env);
}

JNIEXPORT jobject JNICALL FN(throughCard)(JNIEnv *env, jobject self)
{
    (void) self;
    return listen(env);
}

JNIEXPORT jint JNICALL FN(stopCardListener)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return 0;
}

JNIEXPORT jobject JNICALL FN(readM1)(JNIEnv *env, jobject self, jstring keyType, jstring key)
{
    (void) self; (void) keyType;
    struct card c;
    jobject o = read_card(env, &c, "m1", "uid");
    if (c.buf != NULL) {
        const char *want = card_get(&c, "key");
        const char *k = key == NULL ? NULL : (*env)->GetStringUTFChars(env, key, NULL);
        int match = k != NULL && strcasecmp(k, want != NULL ? want : "FFFFFFFFFFFF") == 0;
        if (k != NULL)
            (*env)->ReleaseStringUTFChars(env, key, k);
        if (!match)
            o = failure(env, "wrong key");
    }
    card_free(&c);
    return o;
}

JNIEXPORT jobject JNICALL FN(readM1UID)(JNIEnv *env, jobject self)
{
    (void) self;
    return read_number(env, "m1", "uid");
}

JNIEXPORT jobject JNICALL FN(readChipCard)(JNIEnv *env, jobject self, jboolean jiaMi)
{
    (void) self; (void) jiaMi;
    return read_chip(env);
}

JNIEXPORT jobject JNICALL FN(readChipCardBJ)(JNIEnv *env, jobject self)
{
    (void) self;
    return read_chip(env);
}

JNIEXPORT jobject JNICALL FN(readDGyh)(JNIEnv *env, jobject self)
{
    (void) self;
    return read_number(env, "contact", "dgyh.cardNo");
}

JNIEXPORT jobject JNICALL FN(readXM4442)(JNIEnv *env, jobject self)
{
    (void) self;
    return read_number(env, "contact", "smyk.cardNo");
}

JNIEXPORT jobject JNICALL FN(readTSicardNingbo)(JNIEnv *env, jobject self)
{
    (void) self;
    return read_number(env, "contact", "nbsb.cardNo");
}

JNIEXPORT jobject JNICALL FN(readBank)(JNIEnv *env, jobject self)
{
    (void) self;
    return read_number(env, "contact", "bank.cardNo");
}

JNIEXPORT jobject JNICALL FN(readSXJC)(JNIEnv *env, jobject self)
{
    (void) self;
    return read_number(env, "contact", "sxjc.cardNo");
}

JNIEXPORT jobject JNICALL FN(readSXJC1)(JNIEnv *env, jobject self)
{
    (void) self;
    return read_number(env, "contact", "sxjc1.cardNo");
}

JNIEXPORT jobject JNICALL FN(readIDCard)(JNIEnv *env, jobject self)
{
    (void) self;
    struct card c;
    jobject o = read_card(env, &c, "idcard", "id.number");
    if (c.buf != NULL) {
        const char *sex = card_get(&c, "id.sex");
        if (sex != NULL && strcmp(sex, "1") == 0)
            sex = "男";
        else if (sex != NULL && strcmp(sex, "2") == 0)
            sex = "女";
        set_str(env, o, "idCardNo", card_get(&c, "id.number"));
        set_str(env, o, "name", card_get(&c, "id.name"));
        set_str(env, o, "sex", sex);
        set_str(env, o, "nation", card_get(&c, "id.nation"));
        set_str(env, o, "birthday", card_get(&c, "id.birth"));
        set_str(env, o, "address", card_get(&c, "id.address"));
        set_str(env, o, "expire", card_get(&c, "id.to"));
        set_str(env, o, "department", card_get(&c, "id.department"));
    }
    card_free(&c);
    return o;
}

JNIEXPORT jobject JNICALL FN(getVersionName)(JNIEnv *env, jobject self)
{
    (void) self;
    return read_number(env, NULL, "so.version");
}

JNIEXPORT jobject JNICALL FN(checkPSAM)(JNIEnv *env, jobject self)
{
    (void) self;
    return read_number(env, NULL, "psam1");
}

JNIEXPORT jstring JNICALL FN(sendcommsg)(JNIEnv *env, jobject self, jstring apdu)
{
    (void) self; (void) apdu;
    struct card c;
    const char *kind = card_load(&c) == 0 ? card_kind(&c) : NULL;
    int contact = kind != NULL && strcmp(kind, "contact") == 0;
    card_free(&c);
    return (*env)->NewStringUTF(env, contact ? "9000" : "");
}

JNIEXPORT jobject JNICALL FN(getHexVersionInfo)(JNIEnv *env, jobject self)
{
    (void) self;
    return failure(env, "not supported by the stand-in");
}

JNIEXPORT jobject JNICALL FN(checkMoudle)(JNIEnv *env, jobject self)
{
    (void) self;
    return failure(env, "not supported by the stand-in");
}

JNIEXPORT jobject JNICALL FN(updateHex)(JNIEnv *env, jobject self, jstring path, jstring name)
{
    (void) self; (void) path; (void) name;
    return failure(env, "not supported by the stand-in");
}
