// Stand-in for the device's CA store: a security provider of KeyStore type "AndroidCAStore" over the JDK's trust store.
package devicecerts;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * The host has no "AndroidCAStore". This provider offers one whose entries are the JDK's default
 * trust store: the file named by -Djavax.net.ssl.trustStore when set, else java.home's cacerts.
 * Register it once with {@link #register()} (the start and the tests do, never the app).
 */
public final class AndroidCAStoreProvider extends Provider {

    public static final String NAME = "AndroidCAStoreStandIn";

    public AndroidCAStoreProvider() {
        super(NAME, "1.0", "Device CA store stand-in over the JDK trust store");
        putService(new Service(this, "KeyStore", "AndroidCAStore", Spi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Spi();
            }
        });
    }

    /** Adds the provider unless one of that name is already installed. */
    public static synchronized void register() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidCAStoreProvider());
        }
    }

    /** Read-mostly view of the JDK trust store. */
    public static final class Spi extends KeyStoreSpi {
        private KeyStore store;

        @Override
        public void engineLoad(InputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            // The entries come from the JDK trust store, not from the device's system and
            // user-installed CA certificates that Android's AndroidCAStore lists.
            String path = System.getProperty("javax.net.ssl.trustStore");
            String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
            String pass = System.getProperty("javax.net.ssl.trustStorePassword");
            if (path == null || path.isEmpty()) {
                path = System.getProperty("java.home") + "/lib/security/cacerts";
                type = KeyStore.getDefaultType();
            }
            try (InputStream in = new FileInputStream(path)) {
                store = KeyStore.getInstance(type);
                store.load(in, pass != null ? pass.toCharArray() : null);
            } catch (KeyStoreException e) {
                throw new IOException("cannot open the trust store " + path, e);
            }
        }

        private KeyStore store() {
            if (store == null) {
                throw new IllegalStateException("AndroidCAStore not loaded");
            }
            return store;
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return store().aliases();
            } catch (KeyStoreException e) {
                return Collections.emptyEnumeration();
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return store().getCertificate(alias);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            try {
                return store().containsAlias(alias);
            } catch (KeyStoreException e) {
                return false;
            }
        }

        @Override
        public int engineSize() {
            try {
                return store().size();
            } catch (KeyStoreException e) {
                return 0;
            }
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            try {
                return store().getCertificateAlias(cert);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            try {
                return store().getCreationDate(alias);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("the device CA store is read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("the device CA store is read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("the device CA store is read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("the device CA store is read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("the device CA store is read-only");
        }
    }
}
