/*
 * Drives the callback-based GET and POST calls of HttpUtils against a local MockWebServer and
 * checks its URL helpers. The static await turns each single callback into a return value and
 * waits up to 20 seconds. Retry count and timeout are static settings that the tests change, so
 * tearDown sets both back to 10. The error cases use a port found by opening and closing a
 * ServerSocket, so nothing listens on it.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        HttpUtils.setRetryCount(10);
        HttpUtils.setTimeout(10);
    }

    /** Waits for the one callback that a request delivers on okhttp's thread. */
    static <T> T await(Consumer<Consumer<T>> request) throws InterruptedException {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // The request gets a consumer that stores the value and releases the latch; a null value
        // is stored and returned like any other.
        request.accept(value -> {
            result.set(value);
            done.countDown();
        });
        // The test fails instead of hanging when no callback comes within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void getsAndPostsTextAndJson() throws Exception {
        String url = server.url("/api").toString();
        server.enqueue(new MockResponse().setBody("plain"));
        server.enqueue(new MockResponse().setBody("{\"a\":1}"));
        server.enqueue(new MockResponse().setBody("posted"));
        server.enqueue(new MockResponse().setBody("{\"b\":2}"));

        assertEquals("plain", HttpUtilsTest.<String>await(c -> HttpUtils.getText(url, c::accept)));
        assertEquals(1, HttpUtilsTest.<JSONObject>await(c -> HttpUtils.getJson(url, c::accept)).getInt("a"));
        assertEquals("posted", HttpUtilsTest.<String>await(c -> HttpUtils.postText(url, new byte[]{1, 2}, c::accept)));
        assertEquals(2, HttpUtilsTest.<JSONObject>await(c -> HttpUtils.postJson(url, new byte[]{3}, c::accept)).getInt("b"));

        // MockWebServer records requests in order: the GET from getText, then the one from
        // getJson, then the POST from postText.
        assertEquals("GET", server.takeRequest().getMethod());
        server.takeRequest();
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("application/msgpack", post.getHeader("Content-Type"));
        // postText sent the 2-byte array as a msgpack body.
        assertEquals(2, post.getBodySize());
    }

    @Test
    public void lastRetryGivesFixedErrorTextAndBadJsonGivesNull() throws Exception {
        HttpUtils.setRetryCount(2);
        String closed;
        // Binding port 0 and closing the socket at once gives a local port with nothing listening
        // on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/api";
        }
        String text = await(c -> HttpUtils.getText(closed, c::accept));
        // getText does not fail outright here; its callback receives this fixed JSON text.
        assertEquals("{\"result\":false,\"msg\":\"to text error!\"}", text);

        server.enqueue(new MockResponse().setBody("not json"));
        // When the body does not parse as JSON, getJson passes null to its callback.
        assertNull(await(c -> HttpUtils.getJson(server.url("/api").toString(), c::accept)));
    }

    @Test
    public void customTimeoutHoldsForTheRetry() throws Exception {
        HttpUtils.setRetryCount(1);
        // Two late answers are queued for the two attempts that a retry count of 1 gives. A retry
        // that waited with the default of 10 would receive late, so getting the error text shows
        // the 1 held for both attempts.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));

        String text = await(c -> HttpUtils.getTextWithTimeout(server.url("/api").toString(), 1, c::accept));
        assertEquals("{\"result\":false,\"msg\":\"to text error!\"}", text);
    }

    @Test
    public void addsParamsOnlyToUrlsWithScheme() throws Exception {
        // A URL with no scheme comes back unchanged.
        assertEquals("game.example/a", HttpUtils.addParam("game.example/a", "k", "v"));
        // The space is form-encoded as +, and the second parameter is joined with & after the ?.
        assertEquals("http://h/a?k=a+b&n=1", HttpUtils.addParam(HttpUtils.addParam("http://h/a", "k", "a b"), "n", "1"));
        // An & inside a value is escaped as %26.
        assertEquals("http://h/a?x=%26", HttpUtils.addParams("http://h/a", Collections.singletonMap("x", "&")));
        assertEquals("http://h/a?k=1", HttpUtils.addJsonParams("http://h/a", new JSONObject("{\"k\":1}")));
    }

    @Test
    public void parsesUrlParts() {
        // directory is the path without the file name, and path joins the scheme, host, port and
        // directory.
        Map<String, Map<String, String>> parsed = HttpUtils.parseUrl("https://h.example:8443/dir/sub/file.zip?a=1&b=2");
        Map<String, String> info = parsed.get("info");
        assertEquals("file.zip", info.get("fullname"));
        assertEquals("file", info.get("filename"));
        assertEquals("zip", info.get("format"));
        assertEquals("https", info.get("scheme"));
        assertEquals("h.example", info.get("host"));
        assertEquals("8443", info.get("port"));
        assertEquals("dir/sub", info.get("directory"));
        assertEquals("https://h.example:8443/dir/sub", info.get("path"));
        assertEquals("2", parsed.get("param").get("b"));

        Map<String, String> file = HttpUtils.parseUrl("file:///data/res/").get("info");
        assertEquals("file", file.get("scheme"));
        assertEquals("data", file.get("host"));
        assertFalse(file.containsKey("fullname"));
        // A URL with no query has no param entry at all.
        assertFalse(HttpUtils.parseUrl("dir/a").containsKey("param"));

        Map<String, String> host = HttpUtils.parseUrl("http://www.example.com").get("info");
        assertEquals("www.example.com", host.get("host"));
        // A bare host with no path gives no fullname either.
        assertFalse(host.containsKey("fullname"));
    }
}
