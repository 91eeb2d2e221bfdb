/*
 * Stand-in for the device's package manager, which Robolectric plays without reading an archive's
 * signer (asked for it, the archive comes back null): getPackageArchiveInfo with
 * GET_SIGNING_CERTIFICATES parses the archive without it and reads the signer from the archive's
 * JAR (v1) signature. Named in robolectric.properties.
 */
package com.galrania.stride.device;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveSigner extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        boolean signing = (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0;
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info != null && signing) info.signingInfo = signers(path);
        return info;
    }

    /** The signers of the archive's manifest entry, read through it so that JarFile verifies them; null if unsigned. */
    public static SigningInfo signers(String path) {
        try (JarFile jar = new JarFile(path, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
            CodeSigner[] found = entry.getCodeSigners();
            if (found == null) return null;
            Signature[] signatures = new Signature[found.length];
            for (int i = 0; i < found.length; i++) {
                Certificate cert = found[i].getSignerCertPath().getCertificates().get(0);
                signatures[i] = new Signature(cert.getEncoded());
            }
            SigningInfo info = new SigningInfo();
            Shadows.shadowOf(info).setSignatures(signatures);
            return info;
        } catch (Exception x) {
            return null;
        }
    }
}
