/*
 * Builds a trust store that joins the platform's AndroidCAStore roots with X.509 certificates read
 * from app assets, then wraps it in a TLS SSLContext published through static fields.
 * installTrustStore needs appContext set first, runs its work at most once per process and
 * delegates certificate gathering to buildTrustStore. When buildTrustStore returns null, or
 * anything throws, sslContext and trustManager are not given new values, or are nulled in the
 * catch, so callers fall back to the platform defaults.
 */
package app.tls;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Extends the platform trust store with root certificates bundled in the app's assets. */
public abstract class TlsCompat {
    private static final String TAG = "TlsCompat";

    /**
     * Read once into a local by installTrustStore; if still null then, the bundled roots are never
     * added.
     */
    public static volatile Context appContext;
    public static volatile SSLContext sslContext;
    public static volatile X509TrustManager trustManager;
    public static volatile boolean initialized;
    public static final String[] BUNDLED_CERT_PATHS = {"tls/sectigo-e46.pem", "tls/sectigo-r46.pem", "tls/isrg-root-x1.pem"};

    public static synchronized void installTrustStore() {
        if (initialized) {
            return;
        }
        // Set before any work, so a failed or skipped attempt is not retried and every later call
        // returns immediately.
        initialized = true;
        try {
            Context context = appContext;
            if (context == null) {
                Log.w(TAG, "TlsCompat.init was never called; keeping the platform trust store");
                return;
            }
            KeyStore store = buildTrustStore(context);
            if (store == null) {
                return;
            }
            TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            X509TrustManager manager = null;
            // The first X509TrustManager the factory offers is used; any further ones are ignored.
            for (TrustManager candidate : factory.getTrustManagers()) {
                if (candidate instanceof X509TrustManager) {
                    manager = (X509TrustManager) candidate;
                    break;
                }
            }
            if (manager == null) {
                Log.w(TAG, "No X509 trust manager; keeping the platform trust store");
                return;
            }
            SSLContext tlsContext = SSLContext.getInstance("TLS");
            // Null key managers and null SecureRandom select the provider defaults, so no client
            // certificate is offered.
            tlsContext.init(null, new TrustManager[] { manager }, null);
            // Both fields are published only after the context initialised without throwing.
            trustManager = manager;
            sslContext = tlsContext;
            // Reports the length of the path list, which can exceed the number of roots actually
            // added when files fail to read or are already in the platform store.
            Log.i(TAG, "Trust store extended with " + BUNDLED_CERT_PATHS.length
                + " bundled roots for older devices");
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            // Any failure leaves the platform's own trust store in use.
            Log.w(TAG, "Cannot extend the trust store; using the platform's own", e);
            // Clears both fields so a partial setup is never exposed.
            sslContext = null;
            trustManager = null;
        }
    }

    /** Combines the platform roots with the bundled ones; returns null when either set is unavailable. */
    public static KeyStore buildTrustStore(Context context) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        List<X509Certificate> bundled = new ArrayList<>();
        CertificateFactory factory = null;
        try {
            // Without a factory no bundled certificate is read, so the empty check below returns
            // null.
            factory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            Log.w(TAG, "No X.509 certificate factory", e);
        }
        if (factory != null) {
            for (String path : BUNDLED_CERT_PATHS) {
                InputStream stream = null;
                try {
                    stream = context.getAssets().open(path);
                    // Each asset is parsed as one certificate; a failing path is logged and
                    // skipped while the remaining paths are still tried.
                    bundled.add((X509Certificate) factory.generateCertificate(stream));
                } catch (IOException | CertificateException | RuntimeException e) {
                    Log.w(TAG, "Cannot read bundled certificate " + path, e);
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                            // Close failures are not relevant once the certificate has been read.
                        }
                    }
                }
            }
        }
        if (bundled.isEmpty()) {
            Log.w(TAG, "No bundled certificates could be read");
            return null;
        }

        KeyStore platformStore;
        try {
            platformStore = KeyStore.getInstance("AndroidCAStore");
            // The store must be loaded before its aliases can be listed.
            platformStore.load(null, null);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Log.w(TAG, "Cannot open the platform trust store", e);
            platformStore = null;
        }
        if (platformStore == null) {
            return null;
        }
        List<Certificate> platform = new ArrayList<>();
        Enumeration<String> aliases = platformStore.aliases();
        while (aliases.hasMoreElements()) {
            Certificate certificate = platformStore.getCertificate(aliases.nextElement());
            if (certificate != null) {
                platform.add(certificate);
            }
        }
        // An empty platform set would leave only the bundled roots, dropping every system CA.
        if (platform.isEmpty()) {
            Log.w(TAG, "The platform trust store is empty; refusing to replace it");
            return null;
        }

        KeyStore combined = KeyStore.getInstance(KeyStore.getDefaultType());
        combined.load(null, null);
        // One counter serves both prefixes: with 150 platform roots the entries are platform-0 to
        // platform-149, then bundled-150 onward, and skipped duplicates use no number.
        int slot = 0;
        for (Certificate certificate : platform) {
            combined.setCertificateEntry("platform-" + slot++, certificate);
        }
        // Bundled roots already present in the platform store are skipped.
        for (X509Certificate certificate : bundled) {
            // Certificate.equals compares encoded forms, so a root is treated as present only when
            // its encoding matches a platform entry exactly.
            if (!platform.contains(certificate)) {
                combined.setCertificateEntry("bundled-" + slot++, certificate);
            }
        }
        return combined;
    }
}
