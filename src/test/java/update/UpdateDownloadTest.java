/*
 * Before every test a new local release server is started, and a real check brings the manager to
 * an offer of version 2, so each test starts at status 4 and drives the real downloader. Trust is
 * set through javax.net.ssl system properties and TlsCompat's static fields, and the After method
 * clears both so that no later test inherits them.
 */
package update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.Signature;

import app.tls.TlsCompat;
import app.update.download.UpdateDownloader;
import app.update.download.UpdateTask;

import com.orhanobut.hawk.Hawk;

import devicecerts.AndroidCAStoreProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import releaseserver.ReleaseServer;

/**
 * Download, verify and cancel against the release server stand-in on 127.0.0.1, over https trusted
 * through TlsCompat's store (device CA store stand-in holding the server's certificate, plus the bundled roots).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest extends UpdateTestSupport {
    /**
     * These are static, so the temporary folder and the 300 KiB file are made once and shared by
     * every test in the JVM. That file is 307,200 bytes, seeded with 7 so it is the same on every
     * run.
     */
    private static File dir;
    private static byte[] apkBytes;
    private ReleaseServer server;

    @Before
    public void startServerAndOffer() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("release-server").toFile();
            apkBytes = new byte[300 * 1024];
            new Random(7).nextBytes(apkBytes);
            Files.write(new File(dir, "app.apk").toPath(), apkBytes);
        }
        server = new ReleaseServer(new File(dir, "app.apk"), 2, "2.0", Collections.singletonList("Faster"));
        // Port 0 lets the system choose a free port; the returned port goes into the APK url the
        // manifest will carry.
        int port = server.start("127.0.0.1", 0, dir);
        server.apkUrl = "https://127.0.0.1:" + port + "/app.apk";
        AndroidCAStoreProvider.register();
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", ReleaseServer.PASSWORD);
        TlsCompat.initialized = false;
        um.downloader = new UpdateDownloader();
        String json = server.manifestJson(server.apkUrl);
        um.source = () -> json;
        // This uses the same package, version and key as the installed app set up in
        // UpdateTestSupport, so the archive matches unless a test registers another.
        registerArchive(PKG, 2, APP_KEY);
        offer();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        TlsCompat.sslContext = null;
        TlsCompat.trustManager = null;
        TlsCompat.initialized = false;
    }

    private void offer() throws InterruptedException {
        um.executor.execute(new UpdateTask(um, app, 2));
        drain();
        assertEquals(4, um.state.status);
    }

    @Test
    public void verifiedDownloadIsReadyOverTheExtendedTrustStore() throws Exception {
        um.download(app);
        drain();
        assertEquals(6, um.state.status);
        assertEquals(1, um.state.errorReason);
        assertArrayEquals(apkBytes, Files.readAllBytes(updateFile().toPath()));
        assertEquals(2, (int) Hawk.get("app_update_pending_version", 0));
        assertEquals("2.0", Hawk.get("app_update_pending_name", ""));

        // The bundled root must be among the accepted issuers, so the trust manager that was built
        // includes the asset certificate alongside the store named by the properties.
        assertNotNull(TlsCompat.sslContext);
        X509Certificate bundled;
        try (InputStream in = app.getAssets().open("tls/sectigo-r46.pem")) {
            bundled = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        assertTrue(Arrays.asList(TlsCompat.trustManager.getAcceptedIssuers()).contains(bundled));
    }

    @Test
    public void cancelKeepsThePartialAndTheNextDownloadResumesIt() throws Exception {
        server.chunkDelayMs = 40;
        um.download(app);
        // This polls for at most 500 × 10 ms, about 5 s, until the first bytes arrive, so the
        // cancel lands during the slowed transfer.
        for (int i = 0; i < 500 && um.state.downloadedBytes == 0; i++) {
            Thread.sleep(10);
        }
        um.cancelled.set(true);
        drain();
        // A cancel returns to the offer (status 4) with reason 9 instead of failing, and the
        // partial file stays on disk.
        assertEquals(4, um.state.status);
        assertEquals(9, um.state.errorReason);
        long kept = partialFile().length();
        assertTrue(kept > 0 && kept < apkBytes.length);

        server.chunkDelayMs = 0;
        um.download(app);
        drain();
        assertEquals(6, um.state.status);
        // The resumed request asks for bytes from the kept length onward; with 65536 bytes kept,
        // it is logged as "GET /app.apk bytes=65536-".
        assertTrue(server.requests.contains("GET /app.apk bytes=" + kept + "-"));
        assertArrayEquals(apkBytes, Files.readAllBytes(updateFile().toPath()));
    }

    @Test
    public void tamperedDownloadFailsTheChecksum() throws Exception {
        server.tamper = true;
        um.download(app);
        drain();
        assertEquals(9, um.state.status);
        assertEquals(7, um.state.errorReason);
        // After a checksum failure, neither the finished file nor the partial remains on disk.
        assertFalse(updateFile().exists());
        assertFalse(partialFile().exists());
    }

    @Test
    public void rejectedApkIsDeletedAndNeverReady() throws Exception {
        registerArchive(PKG, 2, new Signature(new byte[] {9, 9}));
        um.download(app);
        drain();
        assertEquals(9, um.state.status);
        assertEquals(8, um.state.errorReason);
        assertFalse(updateFile().exists());

        registerArchive("com.example.other", 2, APP_KEY);
        // The previous failure left status 9, so the offer is run again before the second
        // download, this time for an archive naming another package.
        offer();
        um.download(app);
        drain();
        assertEquals(7, um.state.errorReason);
        // A rejected archive never records a pending version, so the Hawk default of 0 comes back.
        assertEquals(0, (int) Hawk.get("app_update_pending_version", 0));
    }
}
