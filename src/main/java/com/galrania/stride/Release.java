/*
 * Holds one release parsed from a single manifest line. While the download is copied, it enforces
 * the declared size and SHA-256. It then judges the version, package and signer facts that the
 * caller gathers from the archive.
 */
package com.galrania.stride;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class Release {
    final int code, bytes;
    final String name, hash;

    // Parses "<versionCode> <versionName> <size> <sha256>".
    Release(String line) throws IOException {
        String[] p = line.trim().split(" ");
        // The split is on single spaces, so doubled spaces leave an empty token and fail. The
        // digit limits keep the code and size within int range.
        if (p.length != 4 || !p[0].matches("[1-9][0-9]{0,8}") || !p[1].matches("[0-9]+([.][0-9]+){1,3}") || !p[2].matches("[1-9][0-9]{0,7}") || !p[3].matches("[a-f0-9]{64}")) throw new IOException("Invalid release");
        code = Integer.parseInt(p[0]);
        name = p[1];
        bytes = Integer.parseInt(p[2]);
        hash = p[3];
        if (bytes > 25_000_000) throw new IOException("Too large");
    }

    String path() { return "IronMiles-" + name + ".apk"; }

    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        // Masking with 255 stops sign extension, so byte -1 prints as ff rather than ffffffff.
        for (byte b : data) out.append(String.format(Locale.US, "%02x", b & 255));
        return out.toString();
    }

    void copy(InputStream in, OutputStream out) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[16384];
        int size = 0, n;
        while ((n = in.read(buffer)) != -1) {
            // Stops as soon as the stream passes the declared size, so an oversized response is
            // never written in full.
            if ((size += n) > bytes) throw new IOException("Too long");
            digest.update(buffer, 0, n);
            out.write(buffer, 0, n);
        }
        // A short stream or a hash mismatch fails here. The digest is lowercase hex, matching the
        // manifest pattern.
        if (size != bytes || !hash.equals(hex(digest.digest()))) throw new IOException("Damaged download");
    }

    boolean valid(long currentCode, long archiveCode, String archivePackage, String currentPackage, boolean sameSigner) {
        return code > currentCode && archiveCode == code && currentPackage.equals(archivePackage) && sameSigner;
    }
}
