/*
 * Native part of com.lorrera.serialporttool.SerialPort (library serial_port).
 *
 * open:     open() the device O_RDWR | O_NOCTTY, set termios raw (cfmakeraw), 8N1, no flow
 *           control, the given baud rate; return a java.io.FileDescriptor.
 * close:    close the descriptor and mark the FileDescriptor closed (-1).
 * readPoll: poll() with a timeout, then read(); returns the count, or 0 on timeout. The Java side
 *           loops on it, so a read blocked on another thread ends when the port is closed (closing
 *           an fd does not wake a read() blocked on it). End of file (the device hung up) throws
 *           an IOException, which stops the services' ReadThreads instead of letting them spin.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static void throw_errno(JNIEnv *env, const char *what)
{
    char msg[256];
    int err = errno;
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(err));
    throw_new(env, (err == EACCES || err == EPERM) ? "java/lang/SecurityException"
                                                   : "java/io/IOException", msg);
}

static jfieldID fd_field(JNIEnv *env)
{
    jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
    return c == NULL ? NULL : (*env)->GetFieldID(env, c, "fd", "I");
}

static speed_t to_speed(jint baudrate)
{
    switch (baudrate) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 500000: return B500000;
    case 576000: return B576000;
    case 921600: return B921600;
    default: return (speed_t) -1;
    }
}

JNIEXPORT jobject JNICALL
Java_com_lorrera_serialporttool_SerialPort_open(JNIEnv *env, jclass clazz, jstring path,
                                               jint baudrate, jint flags)
{
    speed_t speed = to_speed(baudrate);
    if (speed == (speed_t) -1) {
        throw_new(env, "java/security/InvalidParameterException", "Unsupported baud rate");
        return NULL;
    }

    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL)
        return NULL;
    int fd = open(p, O_RDWR | O_NOCTTY | flags);
    if (fd < 0) {
        throw_errno(env, p);
        (*env)->ReleaseStringUTFChars(env, path, p);
        return NULL;
    }
    (*env)->ReleaseStringUTFChars(env, path, p);

    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        throw_errno(env, "tcgetattr");
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);                       /* raw; CS8, no parity */
    cfg.c_cflag &= ~(CSTOPB | CRTSCTS);    /* 1 stop bit, no flow control */
    cfg.c_cflag |= CLOCAL | CREAD;
    cfg.c_cc[VMIN] = 1;
    cfg.c_cc[VTIME] = 0;
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        throw_errno(env, "tcsetattr");
        close(fd);
        return NULL;
    }

    jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID ctor = c == NULL ? NULL : (*env)->GetMethodID(env, c, "<init>", "()V");
    jfieldID f = fd_field(env);
    jobject fdObj = (ctor == NULL || f == NULL) ? NULL : (*env)->NewObject(env, c, ctor);
    if (fdObj == NULL) {                  /* an exception is pending */
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, fdObj, f, fd);
    return fdObj;
}

JNIEXPORT void JNICALL
Java_com_lorrera_serialporttool_SerialPort_close(JNIEnv *env, jclass clazz, jobject fdObj)
{
    jfieldID f = fd_field(env);
    if (f == NULL || fdObj == NULL)
        return;
    int fd = (*env)->GetIntField(env, fdObj, f);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, fdObj, f, -1);
    }
}

JNIEXPORT jint JNICALL
Java_com_lorrera_serialporttool_SerialPort_readPoll(JNIEnv *env, jclass clazz, jobject fdObj,
                                                   jbyteArray b, jint off, jint len,
                                                   jint timeoutMs)
{
    jfieldID f = fd_field(env);
    if (f == NULL)
        return -1;
    int fd = (*env)->GetIntField(env, fdObj, f);
    if (fd < 0) {
        throw_new(env, "java/io/IOException", "Serial port closed");
        return -1;
    }

    struct pollfd pfd = { .fd = fd, .events = POLLIN };
    int r = poll(&pfd, 1, timeoutMs);
    if (r == 0 || (r < 0 && errno == EINTR))
        return 0;
    if (r < 0) {
        throw_errno(env, "poll");
        return -1;
    }

    char buf[8192];
    if (len > (jint) sizeof buf)
        len = sizeof buf;
    ssize_t n = read(fd, buf, len);
    if (n < 0) {
        if (errno == EAGAIN || errno == EINTR)
            return 0;
        throw_errno(env, "read");
        return -1;
    }
    if (n == 0) {                         /* a pty whose master end is gone */
        throw_new(env, "java/io/IOException", "Serial port hung up");
        return -1;
    }
    (*env)->SetByteArrayRegion(env, b, off, (jsize) n, (jbyte *) buf);
    return (jint) n;
}
