/*
 * Checks app update metadata when built, throwing an IOException for any bad field, then streams a
 * download into a sibling ".part" file while hashing it with SHA-256. saveVerified checks for
 * cancellation after each read and enforces the declared size during the copy. Afterwards it needs
 * an exact size and hash match before deleting the destination and renaming the partial file onto
 * it, and it removes the partial file on any failure.
 */
package org.daltano.display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class UpdateRelease {
    /**
     * 32 MiB, or 33,554,432 bytes, caps the declared size and therefore every accepted download.
     */
    static final long MAX_BYTES = 32L * 1024 * 1024;
    final int versionCode;
    final String versionName;
    final String apkPath;
    final String sha256;
    final long bytes;
    final int minSdk;
    final String notes;

    UpdateRelease(
        int code,
        String name,
        String path,
        String hash,
        long size,
        int min,
        String changelog
    ) throws IOException {
        // The path must match the version name, e.g. "1.2.3" requires
        // "/downloads/daltano-display-1.2.3.apk".
        if (
            code < 1 || name == null || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || path == null || !path.equals("/downloads/daltano-display-" + name + ".apk")
                || hash == null || !hash.matches("[a-f0-9]{64}") || size < 1 || size > MAX_BYTES
                || min < 24 || min > 100 || changelog == null || changelog.length() > 2000
        ) throw new IOException("Invalid update metadata");
        versionCode = code;
        versionName = name;
        apkPath = path;
        sha256 = hash;
        bytes = size;
        minSdk = min;
        notes = changelog;
    }

    interface Progress {
        void received(long total);
    }

    /**
     * The cancellation flag and progress callback are used on every chunk, so callers must pass
     * non-null values.
     */
    void saveVerified(
        InputStream input,
        File destination,
        AtomicBoolean cancelled,
        Progress progress
    ) throws Exception {
        // Written to a temporary file first; it only replaces the destination once size and hash match.
        File part = new File(destination.getPath() + ".part");
        boolean complete = false;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            byte[] buffer = new byte[32 * 1024];
            try (FileOutputStream output = new FileOutputStream(part)) {
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) break;
                    // The flag is only checked after read returns, so a blocked read is not cut
                    // short, and the chunk just read is discarded.
                    if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Cancelled");
                    }
                    total += read;
                    // The stream is stopped once it goes past the declared size: declaring 1000
                    // bytes and reading 1024 fails before anything extra is written.
                    if (total > bytes) throw new IOException("Update size mismatch");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    progress.received(total);
                }
            }
            if (cancelled.get()) {
                throw new InterruptedIOException("Cancelled");
            }
            StringBuilder actual = new StringBuilder();
            for (byte value : digest.digest()) {
                // Masking with 255 turns a byte of -1 into 255, which formats as "ff" and matches
                // the lowercase hex form the constructor requires.
                actual.append(String.format(Locale.ROOT, "%02x", value & 255));
            }
            // A short stream never fails the check inside the loop, so exact equality here is what
            // catches a truncated download.
            if (total != bytes || !sha256.equals(actual.toString())) {
                throw new IOException("Update verification failed");
            }
            if (destination.exists() && !destination.delete()) {
                throw new IOException("Cannot replace previous update");
            }
            if (!part.renameTo(destination)) {
                throw new IOException("Cannot save update");
            }
            complete = true;
        } finally {
            // Runs for cancellation, size or hash failures and rename errors alike, and ignores
            // whether the delete succeeds.
            if (!complete) part.delete();
        }
    }
}
