// Stand-in for the platform's APK signature reader (the host's parser returns none): signers from the JAR signature.
package devicecerts;

import android.content.pm.Signature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Reads the signing certificates of a jarsigner-signed APK, as PackageInfo.signatures. */
public final class ApkSignatures {
    private ApkSignatures() {
    }

    /** Every entry's certificates (verified while reading the entry); empty for an unsigned APK. */
    public static Signature[] read(File apk) throws IOException {
        Set<Signature> signers = new LinkedHashSet<>();
        byte[] buffer = new byte[8192];
        // Only JAR (v1) signatures are read here, so an APK signed only with scheme v2 or later
        // gives an empty array, unlike the platform, which also reads those signing blocks.
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // Certificates are known only once the entry is read to the end.
                    }
                }
                Certificate[] certificates = entry.getCertificates();
                if (certificates != null) {
                    for (Certificate certificate : certificates) {
                        signers.add(new Signature(certificate.getEncoded()));
                    }
                }
            }
        } catch (CertificateEncodingException e) {
            throw new IOException(e);
        }
        return signers.toArray(new Signature[0]);
    }
}
