/*
 * Runs DownloadTask against a local MockWebServer and records each listener callback as a string
 * in calls. The assertions come straight after the constructor, so the download has ended by the
 * time it returns. Each download makes two requests in order, and the tests enqueue one response
 * for each; the second request is the one checked for a Range header. The cases are a plain
 * download, resuming a partial .wttemp file, a server that ignores or cannot take a Range, a
 * stalled body, a 404, and a cancel part way through.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    MockWebServer server = new MockWebServer();
    List<String> calls = new ArrayList<>();
    /**
     * isCancelled lowers this on every check and cancels once it drops below 0; starting at
     * MAX_VALUE keeps the other tests from ever getting there.
     */
    int cancelAfterChecks = Integer.MAX_VALUE;

    DownloadListener listener = new DownloadListener() {
        public void onProgress(int add, int current, int total) {
            calls.add("progress " + current + "/" + total);
        }

        public void onFinish() {
            calls.add("finish");
        }

        public void onFail() {
            calls.add("fail");
        }

        public boolean isCancelled() {
            return --cancelAfterChecks < 0;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    String url() {
        return "http://127.0.0.1:" + server.getPort() + "/files/a.txt";
    }

    String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsThroughTempAndRenames() throws Exception {
        server.enqueue(new MockResponse().setBody("hello world"));
        server.enqueue(new MockResponse().setBody("hello world"));
        File dir = new File(tmp.getRoot(), "dl");

        new DownloadTask(url(), dir.getPath(), listener);

        assertEquals("hello world", read(new File(dir, "a.txt")));
        assertFalse(new File(dir, "a.txt.wttemp").exists());
        // The body is 11 bytes, so the last progress report before finish is 11 of 11.
        assertEquals("progress 11/11", calls.get(calls.size() - 2));
        assertEquals("finish", calls.get(calls.size() - 1));
    }

    @Test
    public void resumesPartialTempWithRange() throws Exception {
        server.enqueue(new MockResponse().setBody("hello world"));
        server.enqueue(new MockResponse().setResponseCode(206).setBody(" world"));
        File dir = tmp.newFolder("dl");
        // Seeds 5 bytes under the temp name that the "v2" call uses, although the finished file is
        // still a.txt.
        Files.write(new File(dir, "v2.txt.wttemp").toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        new DownloadTask(url(), dir.getPath(), "v2", listener);

        server.takeRequest();
        // The 5 bytes on disk give the start, and the 11-byte length from the first answer gives
        // the end; the 206 body then completes hello world.
        assertEquals("bytes=5-11", server.takeRequest().getHeader("Range"));
        assertEquals("hello world", read(new File(dir, "a.txt")));
        assertTrue(calls.contains("finish"));
    }

    @Test
    public void wholeBodyAnswerReplacesPartialTemp() throws Exception {
        server.enqueue(new MockResponse().setBody("hello world"));
        server.enqueue(new MockResponse().setBody("hello world"));
        server.enqueue(new MockResponse().setChunkedBody("hello world", 4));
        server.enqueue(new MockResponse().setChunkedBody("hello world", 4));
        File dir = tmp.newFolder("dl");
        // First the Range is ignored, then no length is known and none is sent.
        for (int i = 0; i < 2; i++) {
            // Each pass seeds the partial temp again; the result must be exactly hello world, not
            // the seed with the whole body added after it.
            Files.write(new File(dir, "a.txt.wttemp").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
            new DownloadTask(url(), dir.getPath(), listener);
            assertEquals("hello world", read(new File(dir, "a.txt")));
        }
    }

    @Test
    public void stalledBodyFailsAtTheTimeout() throws Exception {
        server.enqueue(new MockResponse().setBody("hello world"));
        server.enqueue(new MockResponse().setBody("hello world").setBodyDelay(3, TimeUnit.SECONDS));

        // The 500 passed here must cut the read short well before the 3-second body delay, so that
        // fail is the last call.
        new DownloadTask(url(), new File(tmp.getRoot(), "dl").getPath(), 500, listener);

        assertEquals("fail", calls.get(calls.size() - 1));
    }

    @Test
    public void failureReportsAndLeavesNoFile() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        File dir = new File(tmp.getRoot(), "dl");

        new DownloadTask(url(), dir.getPath(), listener);

        assertEquals("fail", calls.get(calls.size() - 1));
        // Both enqueued answers are 404, so neither request can succeed.
        assertFalse(new File(dir, "a.txt").exists());
    }

    @Test
    public void cancelStopsAndKeepsTemp() throws Exception {
        char[] body = new char[4096];
        java.util.Arrays.fill(body, 'x');
        server.enqueue(new MockResponse().setBody(new String(body)));
        server.enqueue(new MockResponse().setBody(new String(body)));
        File dir = new File(tmp.getRoot(), "dl");
        // The first isCancelled check returns false (1 becomes 0) and the second returns true (0
        // becomes -1), so some bytes reach the temp before the stop.
        cancelAfterChecks = 1;

        new DownloadTask(url(), dir.getPath(), listener);

        assertEquals("fail", calls.get(calls.size() - 1));
        assertFalse(new File(dir, "a.txt").exists());
        long kept = new File(dir, "a.txt.wttemp").length();
        // The temp is left in place with more than 0 but fewer than the 4096 bytes sent, and no
        // a.txt is made.
        assertTrue(kept > 0 && kept < 4096);
    }
}
