/*
 * Serves HTTPS from a MockWebServer keyed by server.p12, and expects HttpUtils, once given an
 * activity and the asset name server.pem, to accept that server and return its body.
 */
package app.http;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The asset server.pem is the certificate of server.p12: CN=update-test, alternative names localhost and 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsAssetsTest {
    MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // HttpUtils keeps these settings in static state, so each one is restored for the tests
        // that follow.
        HttpUtils.setCertName(null);
        HttpUtils.setActivity(null);
        HttpUtils.setRetryCount(10);
    }

    @Test
    public void namedCertificateIsTrustedForItsAlternativeName() throws Exception {
        char[] password = "password".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // The server side only needs the key managers; the null trust managers and random source
        // fall back to the JDK defaults.
        context.init(keys.getKeyManagers(), null, null);
        server.useHttps(context.getSocketFactory(), false);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        server.enqueue(new MockResponse().setBody("secure"));
        HttpUtils.setActivity(Robolectric.buildActivity(Activity.class).get());
        HttpUtils.setCertName("server.pem");
        HttpUtils.setRetryCount(0);

        String url = "https://localhost:" + server.getPort() + "/api";
        // await from HttpUtilsTest blocks until the single callback arrives.
        assertEquals("secure", HttpUtilsTest.<String>await(c -> HttpUtils.getText(url, c::accept)));
    }
}
