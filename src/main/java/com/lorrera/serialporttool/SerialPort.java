/*
 * Wraps a natively opened descriptor in a FileOutputStream for writing and in a private
 * InputStream that reads through repeated timed native polls. The volatile mClosed flag and the
 * mReadLock monitor are shared by readers and close. close sets the flag first and then takes the
 * lock, so it waits at most one poll for a reader to leave the native call, and every later pass
 * of the read loop sees the flag. The static block loads the native library when the class is
 * first initialized, so a missing library shows up then as an UnsatisfiedLinkError.
 */
package com.lorrera.serialporttool;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial port opened raw, 8N1, at a given baud rate (C part: src/main/c/SerialPort.c, library
 * serial_port).
 *
 * <p>Reading goes through a native poll() with a short timeout instead of a FileInputStream: on
 * Linux, closing a descriptor does not wake a thread blocked in read(), and the services' ReadThreads
 * must end when the port is closed. After {@link #close()} a pending or later read throws an
 * IOException; while the port is open, read blocks until at least one byte arrives.
 */
public class SerialPort {

    /** How long one native poll waits before the read checks whether the port was closed. */
    private static final int POLL_MS = 100;

    private final FileDescriptor mFd;
    private final InputStream mInputStream;
    private final FileOutputStream mFileOutputStream;
    /** Held by the native read and by close, so the descriptor is never closed under a read. */
    private final Object mReadLock = new Object();
    private volatile boolean mClosed;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // The access check runs only for a path that exists; for a missing path the native open is
        // left to throw its IOException.
        if (device.exists() && (!device.canRead() || !device.canWrite())) {
            throw new SecurityException("No read/write access to " + device);
        }
        // If open throws, no stream is created and the constructor does not complete.
        mFd = open(device.getAbsolutePath(), baudrate, flags);
        mInputStream = new PortInputStream();
        // Writes go straight to the descriptor with no buffering in between.
        mFileOutputStream = new FileOutputStream(mFd);
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    /** Releases the descriptor and both streams. Idempotent; a pending read ends within POLL_MS. */
    public void close() {
        // Setting the flag before taking the lock means a reader that is waiting for the lock, or
        // looping back for another poll, throws instead of polling a closed descriptor.
        mClosed = true;
        synchronized (mReadLock) {
            try {
                mFileOutputStream.close();
            } catch (IOException ignored) {
                // The descriptor is closed below in any case.
            }
            // This runs under the lock, so it cannot happen while readPoll is inside the native
            // call on the same descriptor. A second close finds the descriptor already marked -1.
            close(mFd);
        }
    }

    private class PortInputStream extends InputStream {
        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            int n = read(b, 0, 1);
            // & 0xFF maps the signed byte into 0..255, so byte -1 becomes 255 and -1 stays free to
            // mean end of stream.
            return n < 0 ? -1 : (b[0] & 0xFF);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // These are the bounds checks InputStream.read requires; writing len > b.length - off
            // avoids the int overflow that off + len could cause.
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }
            // A zero-length request returns 0 at once, even on a closed port, as the InputStream
            // contract requires.
            if (len == 0) {
                return 0;
            }
            // Each pass holds the lock for one poll of at most POLL_MS and then releases it, which
            // gives close its chance to get in. A timeout returns 0 and loops again, so the caller
            // blocks until data arrives, the port is closed or an error is thrown.
            while (true) {
                synchronized (mReadLock) {
                    if (mClosed) {
                        throw new IOException("Serial port closed");
                    }
                    // Returns as soon as any bytes arrive, which may be fewer than len, so a
                    // caller that needs a whole frame has to keep reading.
                    int n = readPoll(mFd, b, off, len, POLL_MS);
                    if (n != 0) {
                        return n;
                    }
                }
            }
        }
    }

    /** Opens the device and sets raw 8N1 at baudrate; throws IOException on failure. */
    private static native FileDescriptor open(String path, int baudrate, int flags) throws IOException;

    /** Closes the descriptor if it is still open and marks it closed (-1). */
    private static native void close(FileDescriptor fd);

    /**
     * Waits up to timeoutMs for data, then reads. Returns the byte count, or 0 on timeout; throws
     * IOException on an error or at end of file (the device hung up).
     */
    private static native int readPoll(FileDescriptor fd, byte[] b, int off, int len, int timeoutMs)
            throws IOException;

    static {
        System.loadLibrary("serial_port");
    }
}
