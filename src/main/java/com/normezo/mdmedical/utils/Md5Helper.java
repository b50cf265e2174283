/*
 * Computes an MD5 hex string for a file by memory-mapping it read-only and feeding the buffer into
 * one MessageDigest, which a private singleton holds and every call shares. hashFile opens the
 * stream and closes it in every case. hashStream maps the stream. hashBuffer updates the digest
 * and then finishes it while holding a lock on the digest, so concurrent calls cannot interleave
 * their bytes. Finishing the digest also resets it for the next call.
 */
package com.normezo.mdmedical.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Helper {

    /**
     * Lookup table for the hex output, indexed by a nibble value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = { 0x30, 0x31, 0x32, 0x33, 0x34,
            0x35, 0x36, 0x37, 0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66 };

    /**
     * Shared by every hash call, and also used as the lock object in hashBuffer.
     */
    private MessageDigest digest = null;

    private static final Md5Helper INSTANCE = new Md5Helper();

    private Md5Helper() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
           AppLogger.logError("MD5Helper",e.getMessage(),e);
        }
    }

    private static Md5Helper getInstance() {
        return INSTANCE;
    }

    public static String hashFile(File file) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The finally block closes the stream on success and on failure. Close errors are
            // ignored, so they cannot mask the hash or an earlier exception.
            return hashStream(in);
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException iOEx) {
                    // ignore
                }
        }
    }

    public static String hashStream(FileInputStream in)
            throws IOException {
        // Maps the stream read-only from offset 0 for in.available() bytes, so the file is hashed
        // without being read into a heap array.
        MappedByteBuffer byteBufferIn = in.getChannel().map(
                FileChannel.MapMode.READ_ONLY, 0, in.available());
        return getInstance().hashBuffer(byteBufferIn);
    }

    private String hashBuffer(ByteBuffer byteBuffer) {
        // The update and digest() must run under the same lock; otherwise another thread's bytes
        // could be mixed into this hash before it is finished.
        synchronized (digest) {
            updateDigest(byteBuffer);
            return toHexString();
        }
    }

    private String toHexString() {
        if (digest == null) {
            AppLogger.logDebug("MD5Helper", "MessageDigest for MD5 initialization failed.");
            return null;
        }

        // digest() completes the hash and resets the digest for the next caller.
        byte[] buffer = digest.digest();

        StringBuffer strBuffer = new StringBuffer(buffer.length * 2);

        for (byte sbyte : buffer) {
            // Each byte becomes two table characters, high nibble first. Masking with 0xf0 before
            // shifting avoids sign extension for negative bytes. Example: byte 0x3c gives indices
            // 3 and 12.
            char c1 = HEX_DIGITS[(sbyte & 0xf0) >> 4];
            char c2 = HEX_DIGITS[(sbyte & 0x0f)];
            strBuffer.append(c1);
            strBuffer.append(c2);
        }
        return strBuffer.toString();
    }

    private void updateDigest(ByteBuffer byteBuffer) {
        if (digest == null) {
            AppLogger.logDebug("MD5Helper", "MessageDigest for MD5 initialization failed.");
            return;
        }
        digest.update(byteBuffer);
    }
}
