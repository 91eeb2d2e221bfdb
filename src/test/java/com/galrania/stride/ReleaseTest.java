/*
 * Checks Release, which parses a line of four space-separated fields: version code, version name,
 * byte size and a lowercase SHA-256 hex. The tests cover strict parsing, copy's size and hash
 * checks, hex formatting, and the valid rule for accepting an update.
 */
package com.galrania.stride;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.junit.Test;

public class ReleaseTest {
    static final String HASH = "a".repeat(64);

    @Test public void manifestLines() throws Exception {
        // A leading space and a trailing newline are tolerated; path() builds the archive name
        // from the version name 1.6.
        Release r = new Release(" 16 1.6 2546 " + HASH + "\n");
        assertEquals(16, r.code);
        assertEquals(2546, r.bytes);
        assertEquals("IronMiles-1.6.apk", r.path());
        // Each of these is refused: a double space, a leading zero in the code, a name without a
        // dot, a zero size, uppercase hex, a missing hash and an extra field.
        for (String bad : new String[] {"16  1.6 2546 " + HASH, "016 1.6 2546 " + HASH, "16 1 2546 " + HASH, "16 1.6 0 " + HASH,
                "16 1.6 2546 " + HASH.toUpperCase(), "16 1.6 2546", "16 1.6 99999999 " + HASH + " x"})
            assertThrows(bad, IOException.class, () -> new Release(bad));
        // A size of 25000001 is refused even on an otherwise well-formed line.
        assertThrows(IOException.class, () -> new Release("16 1.6 25000001 " + HASH));
    }

    @Test public void copyChecksSizeAndHash() throws Exception {
        byte[] data = "release".getBytes();
        String hash = Release.hex(MessageDigest.getInstance("SHA-256").digest(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copy passes the bytes through only when their count equals the declared 7 and their
        // SHA-256 matches; a declared size of 6 or 8, or another hash, throws.
        new Release("16 1.6 7 " + hash).copy(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
        assertThrows(IOException.class, () -> new Release("16 1.6 6 " + hash).copy(new ByteArrayInputStream(data), new ByteArrayOutputStream()));
        assertThrows(IOException.class, () -> new Release("16 1.6 8 " + hash).copy(new ByteArrayInputStream(data), new ByteArrayOutputStream()));
        assertThrows(IOException.class, () -> new Release("16 1.6 7 " + HASH).copy(new ByteArrayInputStream(data), new ByteArrayOutputStream()));
        // hex writes each byte as two lowercase digits, so 0 and -1 become 00 and ff.
        assertEquals("00ff", Release.hex(new byte[] {0, -1}));
    }

    @Test public void validNeedsNewerSameCodePackageAndSigner() throws Exception {
        Release r = new Release("16 1.6 7 " + HASH);
        // Only the first call passes: the first code must be below the release's 16, the second
        // must equal 16, the two package names must be equal, and the signer flag must be true.
        assertTrue(r.valid(15, 16, "com.galrania.stride", "com.galrania.stride", true));
        assertFalse(r.valid(16, 16, "com.galrania.stride", "com.galrania.stride", true));
        assertFalse(r.valid(15, 17, "com.galrania.stride", "com.galrania.stride", true));
        assertFalse(r.valid(15, 16, "com.other", "com.galrania.stride", true));
        assertFalse(r.valid(15, 16, "com.galrania.stride", "com.galrania.stride", false));
    }
}
