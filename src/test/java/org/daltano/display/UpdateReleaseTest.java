/*
 * Tests UpdateRelease's constructor checks and its saveVerified download path with JUnit 4. Each
 * save test seeds a temporary update.apk with three old bytes and feeds an in-memory stream. It
 * then checks that the file holds exactly the new bytes, or, through assertFails, that the failure
 * message is exact and the old file survives. A shared cancelled flag lets the cancellation test
 * trip it from inside a read.
 */
package org.daltano.display;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateReleaseTest {
    private static final String PATH = "/downloads/daltano-display-1.2.3.apk";
    private static final byte[] OLD = {1, 2, 3};
    /**
     * Sized at 40960 bytes so that, after a cancel during the first read, the cancellation test
     * can still see unread bytes.
     */
    private static final byte[] DATA = new byte[40 * 1024];

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit builds a new instance per test method, so each test starts with this flag false.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    /**
     * Masks each byte into 0..255 so it prints as exactly two lowercase hex digits, the only case
     * the constructor accepts.
     */
    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", value & 255));
        }
        return hex.toString();
    }

    /**
     * Only hash and size vary. The 24 and empty last text are accepted lower edges, since 23 is
     * rejected.
     */
    private static UpdateRelease release(String hash, long size) throws IOException {
        return new UpdateRelease(7, "1.2.3", PATH, hash, size, 24, "");
    }

    /**
     * Writes OLD first so a test can tell whether a save replaced the file or left it alone.
     */
    private File previousUpdate() throws IOException {
        File destination = new File(folder.getRoot(), "update.apk");
        Files.write(destination.toPath(), OLD);
        return destination;
    }

    // Every failure must leave the previous update as it was and no .part behind; only
    // cancellation is an InterruptedIOException.
    private void assertFails(UpdateRelease release, InputStream input, String message)
        throws Exception {
        File destination = previousUpdate();
        try {
            release.saveVerified(input, destination, cancelled, total -> { });
            fail("saved");
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
            // A "Cancelled" message must arrive as InterruptedIOException, and any other message
            // must not.
            assertEquals(message.equals("Cancelled"), e instanceof InterruptedIOException);
        }
        assertArrayEquals(OLD, Files.readAllBytes(destination.toPath()));
        assertFalse(new File(destination + ".part").exists());
    }

    @Test
    public void checksMetadata() throws Exception {
        // The valid baseline sits at the upper edges: size MAX_BYTES, 100 as the sixth value and
        // 2000 characters of text. A throw here fails the test.
        String hash = sha256(DATA);
        new UpdateRelease(1, "10.0.0", "/downloads/daltano-display-10.0.0.apk", hash,
            UpdateRelease.MAX_BYTES, 100, new String(new char[2000]));
        // Each row breaks one rule: first value 0, a two-part version, a path whose version
        // differs, an uppercase hash, size 0 or MAX_BYTES + 1, sixth value 23 or 101, null text,
        // or 2001 characters.
        Object[][] cases = {
            {0, "1.2.3", PATH, hash, 1L, 24, ""},
            {7, "1.2", "/downloads/daltano-display-1.2.apk", hash, 1L, 24, ""},
            {7, "1.2.3", "/downloads/daltano-display-1.2.4.apk", hash, 1L, 24, ""},
            {7, "1.2.3", PATH, hash.toUpperCase(), 1L, 24, ""},
            {7, "1.2.3", PATH, hash, 0L, 24, ""},
            {7, "1.2.3", PATH, hash, UpdateRelease.MAX_BYTES + 1, 24, ""},
            {7, "1.2.3", PATH, hash, 1L, 23, ""},
            {7, "1.2.3", PATH, hash, 1L, 101, ""},
            {7, "1.2.3", PATH, hash, 1L, 24, null},
            {7, "1.2.3", PATH, hash, 1L, 24, new String(new char[2001])},
        };
        for (Object[] c : cases) {
            try {
                // The (Long) cast needs long literals, hence 1L. Every row must throw IOException
                // with the same message.
                new UpdateRelease((Integer) c[0], (String) c[1], (String) c[2], (String) c[3],
                    (Long) c[4], (Integer) c[5], (String) c[6]);
                fail("accepted " + Arrays.toString(c));
            } catch (IOException e) {
                assertEquals("Invalid update metadata", e.getMessage());
            }
        }
    }

    @Test
    public void savesVerifiedDownloadOverPreviousUpdate() throws Exception {
        File destination = previousUpdate();
        AtomicLong progress = new AtomicLong();
        // progress::set keeps only the last reported total, which must be the full 40960.
        release(sha256(DATA), DATA.length).saveVerified(new ByteArrayInputStream(DATA),
            destination, cancelled, progress::set);
        assertArrayEquals(DATA, Files.readAllBytes(destination.toPath()));
        assertEquals(DATA.length, progress.get());
        assertFalse(new File(destination + ".part").exists());
    }

    @Test
    public void rejectsWrongHashShortAndOversizedStreams() throws Exception {
        String hash = sha256(DATA);
        // One extra byte gives both a different hash and a stream that overruns the declared size.
        byte[] longer = Arrays.copyOf(DATA, DATA.length + 1);
        // Sizes match but the hash belongs to the longer data.
        assertFails(release(sha256(longer), DATA.length), new ByteArrayInputStream(DATA),
            "Update verification failed");
        // The stream ends one byte short of the declared size, which is reported as a verification
        // failure rather than a size mismatch.
        assertFails(release(hash, DATA.length + 1), new ByteArrayInputStream(DATA),
            "Update verification failed");
        // A stream one byte longer than declared is caught as a size mismatch.
        assertFails(release(hash, DATA.length), new ByteArrayInputStream(longer),
            "Update size mismatch");
    }

    @Test
    public void cancelsOnFlagOrInterrupt() throws Exception {
        UpdateRelease release = release(sha256(DATA), DATA.length);
        // Sets the flag from inside the first read, so the cancel is seen in the middle of a
        // download.
        ByteArrayInputStream cancelling = new ByteArrayInputStream(DATA) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                cancelled.set(true);
                return super.read(buffer, offset, length);
            }
        };
        assertFails(release, cancelling, "Cancelled");
        // Bytes are still unread, so the save stopped after the flag was set instead of draining
        // the stream.
        assertTrue(cancelling.available() > 0);
        cancelled.set(false);
        // With the flag clear, a pending interrupt alone must also cancel.
        Thread.currentThread().interrupt();
        try {
            assertFails(release, new ByteArrayInputStream(DATA), "Cancelled");
        } finally {
            // Thread.interrupted() checks that the status survived the save and also clears it, so
            // later tests don't start interrupted.
            assertTrue(Thread.interrupted());
        }
    }
}
