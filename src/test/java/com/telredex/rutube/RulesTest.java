/*
 * Plain JUnit tests, without Robolectric, of the rules beneath the screens: clip parsing and
 * formatting, feed address checks, Net's body readers and host matching, DownloadQueue and Store
 * on disk, Playback's stream choice, ApiPacer's spacing, and Net's HTTPS client. The HTTPS tests
 * talk to Site and to serve(), a small TLS server that replays scripted replies, one per
 * connection in arrival order. fails() and unchecked() let a lambda's checked exception be matched
 * by its message.
 */
package com.telredex.rutube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.tls.TlsFatalAlertReceived;

import org.json.JSONObject;
import org.junit.Test;

import standin.Site;

public class RulesTest {
    /**
     * Same id as AppTest.TOP.
     */
    static final String ID = "1679091c5a880faf6fb5e6087eb1b2dc";

    static File folder() throws IOException {
        // A fresh folder each call, so queue and store tests never see each other's files; it is
        // not removed afterwards.
        return Files.createTempDirectory("rules").toFile();
    }

    static void fails(String expected, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException error) {
            // unchecked() wraps checked exceptions, so one level of cause is unwrapped.
            // String.valueOf turns a null message into "null" instead of throwing. Returning
            // without an exception falls through to fail().
            Throwable cause = error.getCause() == null ? error : error.getCause();
            assertTrue(cause.toString(), String.valueOf(cause.getMessage()).contains(expected));
            return;
        }
        fail("expected " + expected);
    }

    /**
     * Lets a test lambda throw checked exceptions, which Runnable cannot.
     */
    interface Call { void run() throws Exception; }

    static Runnable unchecked(Call call) {
        return () -> { try { call.run(); } catch (Exception error) { throw new RuntimeException(error); } };
    }

    @Test
    public void clipsAreFoundInNestedPagesAndFormatted() throws Exception {
        // Clips are found at any depth: under results/video, in a plain entry, and inside items.
        // The second entry names ID again through its link and is not added twice, and a non-hex
        // id is skipped, which leaves two clips.
        ArrayList<Clip> clips = Clip.parse("{\"results\":[{\"position\":1,\"video\":{\"id\":\"" + ID + "\",\"title\":\"A\",\"hits\":1234567,"
            + "\"thumbnail_url\":\"http://pic/x.jpg\",\"author\":{\"id\":\"42\",\"name\":\"B\"}}},"
            + "{\"video_url\":\"https://rutube.ru/video/" + ID + "/\",\"title\":\"copy\"},"
            + "{\"items\":[{\"embed_url\":\"https://rutube.ru/play/embed/c4ca4238a0b923820dcc509a6f75849b\",\"duration\":3725,\"hits\":999}]},"
            + "{\"id\":\"not-hex\",\"title\":\"skipped\"}]}");
        assertEquals(2, clips.size());
        Clip first = clips.get(0);
        assertEquals("A", first.title);
        assertEquals("42", first.channelId);
        // The http thumbnail address is stored as https.
        assertEquals("https://pic/x.jpg", first.thumb);
        // Counts are shortened and durations use h:mm:ss: 1234567 views gives 1.2 million, and
        // 3725 s = 3600 + 120 + 5 gives 1:02:05.
        assertEquals("1.2 млн просмотров", first.meta());
        assertEquals("1:02:05", clips.get(1).duration());
        assertEquals("999 просмотров", clips.get(1).meta());
        // json() must round-trip: a clip rebuilt from it serialises to the same text.
        Clip again = new Clip(first.json());
        assertEquals(first.json().toString(), again.json().toString());
        again.live = true;
        assertEquals("ЭФИР", again.duration());
    }

    @Test
    public void feedSourcesAreNormalisedAndFollowed() throws Exception {
        // Relative paths get the site's https origin, the fragment is dropped and format=json is
        // added. An http address on port 443 is normalised and keeps its own format.
        assertEquals("https://rutube.ru/api/feeds/x?page=2&format=json", FeedLoader.api("/api/feeds/x?page=2#top"));
        assertEquals("https://rutube.ru/api/a/?format=xml", FeedLoader.api("http://rutube.ru:443/api/a/?format=xml"));
        // Another host, a path outside /api, another port and user info are all refused.
        for (String bad : new String[] {"https://evil.ru/api/", "https://rutube.ru/video/1", "https://rutube.ru:8443/api/", "https://u@rutube.ru/api/"}) {
            fails("Недопустимый источник", unchecked(() -> FeedLoader.api(bad)));
        }
        ArrayList<String> next = new ArrayList<String>();
        // Collected: the resources' urls and the blocks that have a content_type. The tab's own
        // url is not collected.
        FeedLoader.sources(new JSONObject("{\"tabs\":[{\"url\":\"/skip\",\"resources\":[{\"url\":\"/api/one\"}],"
            + "\"blocks\":[{\"content_type\":{},\"url\":\"/api/two\"}]}]}"), false, next, 0);
        assertEquals("[/api/one, /api/two]", next.toString());
    }

    @Test
    public void chunkedBodiesAndJsonEndsAreRead() throws Exception {
        // Chunk sizes are hex, and an extension after ; is ignored. The zero-size chunk ends the
        // body, after which read returns no more bytes and the loop stops.
        Net.Chunked body = new Net.Chunked(new ByteArrayInputStream("3;x=1\r\nabc\r\n2\r\nde\r\n0\r\n\r\n".getBytes("US-ASCII")));
        byte[] read = new byte[10];
        int total = 0;
        for (int n; (n = body.read(read, total, read.length - total)) > 0; ) total += n;
        assertEquals("abcde", new String(read, 0, total, "US-ASCII"));
        // The chunk declares 1 byte, but b follows where the chunk's CRLF belongs. The first byte
        // reads fine; the next read fails.
        Net.Chunked broken = new Net.Chunked(new ByteArrayInputStream("1\r\nab\r\n".getBytes("US-ASCII")));
        assertEquals('a', broken.read());
        fails("Неверный chunk", unchecked(() -> broken.read()));
        Net.JsonEnd end = new Net.JsonEnd();
        // Brackets inside a string and an escaped quote are not counted, so the object is still
        // open after the first piece. The second piece closes it, and the trailing newline is
        // allowed.
        assertFalse(end.accept("{\"a\":\"}]\\\"\",".getBytes("UTF-8"), 11));
        assertTrue(end.accept("\"b\":[1]}\n".getBytes("UTF-8"), 9));
        // Non-space text after a closed value, and a closing bracket of the wrong kind, are both
        // errors.
        fails("Лишние данные", unchecked(() -> new Net.JsonEnd().accept("[] x".getBytes(), 4)));
        fails("Незавершённый", unchecked(() -> new Net.JsonEnd().accept("{]".getBytes(), 2)));
    }

    @Test
    public void hostPatternsMatchOneLabel() {
        // Matching ignores case, and a wildcard stands for exactly one label: neither the bare
        // domain nor two labels match. A wildcard over a single-label suffix such as *.com matches
        // nothing.
        assertTrue(Net.matchesHost("Pic.Rutube.ru", "*.rutube.ru"));
        assertFalse(Net.matchesHost("rutube.ru", "*.rutube.ru"));
        assertFalse(Net.matchesHost("a.b.rutube.ru", "*.rutube.ru"));
        assertFalse(Net.matchesHost("rutube.com", "*.com"));
        assertTrue(Net.matchesHost("rutube.ru", "RUTUBE.ru"));
    }

    @Test
    public void queueKeepsStatesAcrossRestarts() throws Exception {
        File dir = folder();
        DownloadQueue queue = new DownloadQueue(dir, false);
        Clip clip = new Clip(new JSONObject().put("id", ID).put("title", "A"));
        // enqueue reports false for a clip already queued. next() hands out the waiting entry
        // marked ACTIVE, then null, since nothing else waits.
        assertTrue(queue.enqueue(clip));
        assertFalse(queue.enqueue(clip));
        assertEquals(DownloadQueue.ACTIVE, queue.next().state);
        assertNull(queue.next());
        // An active entry cannot be removed until it is stopped.
        fails("Сначала останови", unchecked(() -> queue.remove(ID)));
        // An ACTIVE row left by a killed process is queued again on a resuming load only.
        assertEquals(DownloadQueue.ACTIVE, new DownloadQueue(dir, false).snapshot().get(0).state);
        DownloadQueue resumed = new DownloadQueue(dir, true);
        // A resuming load queues the left-over ACTIVE entry again and gives it the continuing
        // status.
        assertEquals("Продолжение загрузки…", resumed.snapshot().get(0).status);
        resumed.finish(ID, DownloadQueue.STOPPED, "Остановлено");
        // The later finish does not replace STOPPED, as the reload shows; a stopped clip may then
        // be queued again.
        resumed.finish(ID, DownloadQueue.DONE, "late");
        assertEquals(DownloadQueue.STOPPED, new DownloadQueue(dir, false).snapshot().get(0).state);
        assertTrue(resumed.enqueue(clip));
        // Ids are checked on enqueue, so a path-like id never reaches the disk.
        fails("Неверный код", unchecked(() -> resumed.enqueue(new Clip(new JSONObject().put("id", "../x")))));
    }

    @Test
    public void storeCommitsWholeFilesAndRefusesOtherIds() throws Exception {
        Store store = new Store(folder());
        assertFalse(store.ready(ID));
        File prepared = new File(store.dir(ID), "prepared.mp4");
        Files.write(prepared.toPath(), new byte[1000]);
        new File(store.dir(ID), "segments").mkdirs();
        // An empty segments folder counts as no parts; one file in it does.
        assertFalse(store.hasParts(ID));
        Files.write(new File(store.dir(ID), "segments/00000.ts").toPath(), new byte[24]);
        assertTrue(store.hasParts(ID));
        store.commit(ID, prepared);
        assertTrue(store.ready(ID));
        assertEquals(1000, store.video(ID).length());
        // Overwriting through write() leaves only the last text, and the Cyrillic first write
        // exercises UTF-8.
        Store.write(new File(store.dir(ID), "info.json"), "{\"a\":\"б\"}");
        Store.write(new File(store.dir(ID), "info.json"), "{}");
        assertEquals("{}", Store.read(new File(store.dir(ID), "info.json")));
        // The 1000-byte committed video, the 24-byte part and the 2-byte info.json give 1026.
        assertEquals(1026, Store.size(store.root));
        assertEquals(1, store.entries().length);
        // Path-like, empty and null ids are all refused before any folder is made.
        for (String bad : new String[] {"../../etc", "", null}) fails("Неверный код", unchecked(() -> store.dir(bad)));
        Store.delete(store.dir(ID));
        assertEquals(0, store.entries().length);
        assertEquals(0, Store.size(store.root));
    }

    @Test
    public void playOptionsGiveTheRecordingOrRefuseLive() throws Exception {
        // m3u8 wins over default, and default is used when m3u8 is absent.
        assertEquals("https://v/m.m3u8", Playback.stream(new JSONObject("{\"video_balancer\":{\"m3u8\":\"https://v/m.m3u8\",\"default\":\"d\"}}"), false));
        assertEquals("https://v/d", Playback.stream(new JSONObject("{\"video_balancer\":{\"default\":\"https://v/d\"}}"), false));
        // The live flag refuses even with an address, and options offering only live streams
        // refuse too. Empty options give the missing-address error.
        fails("Прямой эфир", unchecked(() -> Playback.stream(new JSONObject("{\"video_balancer\":{\"m3u8\":\"x\"}}"), true)));
        fails("Прямой эфир", unchecked(() -> Playback.stream(new JSONObject("{\"video_balancer\":{},\"live_streams\":{\"hls\":[]}}"), false)));
        fails("адрес видео", unchecked(() -> Playback.stream(new JSONObject("{}"), false)));
    }

    @Test
    public void apiCallsArePacedApart() throws Exception {
        // The first call absorbs any wait left from earlier calls. The two timed calls must then
        // together take at least 2.6 s.
        ApiPacer.await();
        long start = System.nanoTime();
        ApiPacer.await();
        ApiPacer.await();
        assertTrue(System.nanoTime() - start >= 2_600_000_000L);
    }

    static Net net(String roots) throws Exception {
        return new Net(new FileInputStream(roots));
    }

    /** The trust store of the resource package built for tests: public roots and the stand-in CA. */
    static final String TEST_ROOTS = "target/assets/roots.pem";

    @Test
    public void httpsReadsTheSiteOverBothTlsVersionsAndChecksCertificates() throws Exception {
        // Site must be serving for the HTTPS reads below.
        Site.start();
        String address = "https://rutube.ru/api/video/" + ID + "/?format=json";
        Net net = net(TEST_ROOTS);
        assertEquals(ID, new JSONObject(net.read(address)).getString("id"));
        // tls12Only is private, so reflection sets it; the fork() copy must still read the site.
        Field tls12 = Net.class.getDeclaredField("tls12Only");
        tls12.setAccessible(true);
        tls12.set(net, true);
        Net older = net.fork();
        assertEquals(ID, new JSONObject(older.read(address)).getString("id"));
        fails("HTTP 404", unchecked(() -> older.read("https://rutube.ru/api/nothing/")));
        // The app's shipped trust file lacks the certificate Site uses, so the check fails and
        // names the host. With the test roots, a name the certificate does not cover fails the
        // same way.
        fails("Проверка сертификата (rutube.ru)", unchecked(() -> net("src/main/assets/roots.pem").read(address)));
        fails("Проверка сертификата (localhost)", unchecked(() -> net(TEST_ROOTS).read("https://localhost/api/")));
        // A trust file with no certificate blocks is refused when Certificates is built.
        fails("Нет доверенных", unchecked(() -> new Certificates(new ByteArrayInputStream("no blocks".getBytes()))));
        File image = File.createTempFile("cover", ".png");
        net.download("https://pic.rutube.ru/cover/" + ID + ".png", image, 1 << 20, null);
        // The download is checked by its first four bytes, the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(Files.readAllBytes(image.toPath()), 4));
        // A 10-byte cap is exceeded, and the message reports the cap as 0 МБ.
        fails("Ролик больше 0 МБ", unchecked(() -> net.download("https://pic.rutube.ru/cover/" + ID + ".png", image, 10, null)));
    }

    /**
     * serve() compares steps by reference, so only this very array triggers the alert branch, not
     * an equal copy.
     */
    static final byte[] ALERT = {0x15, 0x03, 0x03, 0x00, 0x02, 0x02, 0x28};
    /**
     * Request heads seen by serve() threads. The list is synchronized because server threads add
     * while the test reads, and it is never cleared, so tests look only at the last entry or
     * search it.
     */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    static byte[] bytes(String text) throws IOException {
        return text.getBytes("UTF-8");
    }

    /**
     * A server on the site's name for Net's HTTP branches: connection i gets steps[i], a raw HTTP
     * reply over TLS (kept open when it has no length), a bare fatal alert, or, after PROXY, a
     * CONNECT answer and then the next step's reply through the tunnel.
     */
    static int serve(byte[]... steps) throws Exception {
        // The server uses the JDK's SunJSSE, while Net's refusals surface as BouncyCastle's
        // TlsFatalAlertReceived.
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        // Site.keyStore loads the server's key and certificate from PEM, with an empty password.
        keys.init(Site.keyStore(new File("stubs/site/server.pem")), new char[0]);
        tls.init(keys.getKeyManagers(), null, null);
        // Binds to the address rutube.ru resolves to, so certificate checks run against the site's
        // name. Port 0 takes any free port, which is returned.
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("rutube.ru"));
        Thread thread = new Thread(() -> {
            // Each accepted connection consumes one step; the server socket closes after the last
            // one.
            try (ServerSocket listening = server) {
                for (int i = 0; i < steps.length; i++) {
                    Socket plain = listening.accept();
                    InputStream in = plain.getInputStream();
                    if (steps[i] == ALERT) {
                        // One read takes the client's first TLS bytes; the alert goes back in
                        // plain bytes and the connection closes without TLS.
                        in.read(new byte[512]);
                        plain.getOutputStream().write(ALERT);
                        plain.close();
                        continue;
                    }
                    if (new String(steps[i], "UTF-8").equals("PROXY")) {
                        requests.add(head(in));
                        plain.getOutputStream().write(bytes("HTTP/1.1 200 Connection established\r\nVia: test\r\n\r\n"));
                        // The CONNECT is answered in plain text, and i++ serves the next step over
                        // TLS on the same socket, as a tunnel would.
                        i++;
                    }
                    // TLS is layered over the accepted socket in server mode, and closing it
                    // closes the socket too.
                    SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), true);
                    secure.setUseClientMode(false);
                    requests.add(head(secure.getInputStream()));
                    OutputStream out = secure.getOutputStream();
                    out.write(steps[i]);
                    out.flush();
                    // A reply without a length keeps the connection, as a keep-alive server does.
                    if (!new String(steps[i], "ISO-8859-1").toLowerCase().contains("length:")) secure.getInputStream().read();
                    secure.close();
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread cannot keep the JVM alive if a test ends before every step is used.
        thread.setDaemon(true);
        thread.start();
        // The socket is already listening, so a client may connect before the thread reaches
        // accept().
        return server.getLocalPort();
    }

    static String head(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        while (!text.toString("ISO-8859-1").endsWith("\r\n\r\n")) text.write(in.read());
        return text.toString("ISO-8859-1");
    }

    static byte[] chunkedGzip(String json) throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
            gzip.write(bytes(json));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // Both chunked framing and a Content-Length of 3 are sent. Net must follow the chunking,
        // since the expected body is the whole unzipped JSON.
        reply.write(bytes("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Encoding: gzip\r\nContent-Length: 3\r\n\r\n"));
        // A single chunk whose hex size is the gzip length, carrying an extension Net must skip.
        reply.write(bytes(Integer.toHexString(packed.size()) + ";part=1\r\n"));
        reply.write(packed.toByteArray());
        reply.write(bytes("\r\n0\r\n\r\n"));
        return reply.toByteArray();
    }

    @Test
    public void httpsFollowsRedirectsDecodesBodiesRetriesAndTunnels() throws Exception {
        // Steps are used by successive connections in order: redirect, chunked gzip, a body
        // without length, 429, a short body, an alert and then the retry's reply.
        int port = serve(bytes("HTTP/1.1 302 Found\r\nLocation: /api/b?x=1\r\nContent-Length: 0\r\n\r\n"), chunkedGzip("{\"a\":1}"),
            bytes("HTTP/1.1 200 OK\r\n\r\n {\"b\":[\"}\"]}\n"), bytes("HTTP/1.1 429 Too Many\r\nContent-Length: 0\r\n\r\n"),
            bytes("HTTP/1.1 200 OK\r\nContent-Length: 10\r\nConnection: close\r\n\r\n{}"), ALERT, bytes("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n[]"));
        String base = "https://rutube.ru:" + port;
        Net net = net(TEST_ROOTS);
        assertEquals("{\"a\":1}", net.read(base + "/api/a"));
        // The redirect's relative Location is requested on the same host, and the Host header
        // keeps the port.
        assertTrue(requests.get(requests.size() - 1), requests.get(requests.size() - 1).startsWith("GET /api/b?x=1 HTTP/1.1\r\nHost: rutube.ru:" + port));
        // The body has no length and the server keeps the connection open. Only ending at the
        // JSON's last bracket returns within 5 s, despite the leading space and the bracket inside
        // a string.
        long start = System.nanoTime();
        assertEquals("}", new JSONObject(net.read(base + "/api/c")).getJSONArray("b").getString(0));
        assertTrue("a kept-open JSON body ends at its last bracket", System.nanoTime() - start < 5_000_000_000L);
        fails("Сервер ответил HTTP 429. Попробуй через минуту", unchecked(() -> net.read(base + "/api/d")));
        // Content-Length promises 10 bytes, but only 2 arrive before the close.
        fails("Загрузка оборвалась", unchecked(() -> net.read(base + "/api/e")));
        // A fatal alert makes Net try once more with TLS 1.2 alone.
        assertEquals("[]", net.read(base + "/api/f"));
        Field tls12 = Net.class.getDeclaredField("tls12Only");
        tls12.setAccessible(true);
        // The TLS 1.2 fallback stays set on this Net after the retry succeeded.
        assertTrue((Boolean) tls12.get(net));
        // Two alerts refuse both the first handshake and the TLS 1.2 retry, so the received alert
        // reaches the caller.
        int refusing = serve(ALERT, ALERT);
        try {
            net(TEST_ROOTS).read("https://rutube.ru:" + refusing + "/api/");
            fail("a refused handshake was read");
        } catch (TlsFatalAlertReceived refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("handshake_failure"));
        }
        byte[][] loop = new byte[6][];
        // Six redirects to the same place: Net gives up with its redirect error before running out
        // of steps.
        java.util.Arrays.fill(loop, bytes("HTTP/1.1 301 Moved\r\nLocation: /api/again\r\nContent-Length: 0\r\n\r\n"));
        int looping = serve(loop);
        fails("Слишком много перенаправлений", unchecked(() -> net(TEST_ROOTS).read("https://rutube.ru:" + looping + "/api/")));
        // The first connection answers the CONNECT; the tunnelled TLS request then gets the JSON
        // reply.
        int proxy = serve(bytes("PROXY"), bytes("HTTP/1.1 200 OK\r\nContent-Length: 7\r\n\r\n{\"c\":3}"));
        Net tunnelled = new Net(new FileInputStream(TEST_ROOTS), "localhost", proxy);
        assertEquals("{\"c\":3}", tunnelled.read("https://rutube.ru/api/g"));
        // With no port in the address, the tunnel is opened to 443.
        assertTrue(requests.contains("CONNECT rutube.ru:443 HTTP/1.1\r\nHost: rutube.ru:443\r\n\r\n"));
        tunnelled.cancel();
        // cancel() lasts: a read started afterwards fails at once with the cancelled message.
        fails("Отменено", unchecked(() -> tunnelled.read("https://rutube.ru/api/g")));
    }
}
