// Stand-in for the video site, which can't be reached here: its JSON API (rutube.ru), image host
// (pic.rutube.ru) and HLS video host (video.rutube.ru), over HTTPS on port 443 of the address
// that stubs/hosts gives those names. It answers from stubs/site/catalogue.json, computing each
// reply from the request; the certificate in stubs/site/server.pem is issued by the stand-in CA
// in stubs/site/ca.pem, which only the test and start resource package trusts.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Site {
    static final String API = "https://rutube.ru", PICTURES = "https://pic.rutube.ru", VIDEO = "https://video.rutube.ru";
    static final int SEARCH_PAGE = 10, PERSON_PAGE = 3, COMMENTS_PAGE = 3;

    static ServerSocket server;
    static JSONObject catalogue;
    static File hls;
    static final ExecutorService pool = Executors.newCachedThreadPool();

    /** Starts once per JVM; a copy loaded by another class loader finds the port taken and leaves it. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        File folder = new File("stubs/site");
        catalogue = new JSONObject(new String(Files.readAllBytes(new File(folder, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore(new File(folder, "server.pem")), new char[0]);
        tls.init(keys.getKeyManagers(), null, null);
        ServerSocket socket = tls.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        try {
            socket.bind(new java.net.InetSocketAddress(InetAddress.getByName("rutube.ru"), 443));
        } catch (BindException taken) {
            socket.close();
            return;
        }
        hls = makeHls();
        server = socket;
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    pool.execute(() -> serve(client));
                } catch (IOException closed) {
                    return;
                }
            }
        }, "Site stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public static KeyStore keyStore(File pem) throws Exception {
        String text = new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII);
        Matcher key = Pattern.compile("-----BEGIN PRIVATE KEY-----([\\s\\S]+?)-----END PRIVATE KEY-----").matcher(text);
        if (!key.find()) throw new IOException("No key in " + pem);
        Certificate certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("site", KeyFactory.getInstance("EC", "SunEC")
            .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key.group(1)))),
            new char[0], new Certificate[] { certificate });
        return store;
    }

    /** One recording for every clip: four 1 s segments of a test pattern with a tone. */
    static File makeHls() throws IOException, InterruptedException {
        File folder = Files.createTempDirectory("site-hls").toFile();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error",
            "-f", "lavfi", "-i", "testsrc=size=320x180:rate=25", "-f", "lavfi", "-i", "sine=frequency=440",
            "-t", "4", "-c:v", "libx264", "-preset", "ultrafast", "-g", "25", "-pix_fmt", "yuv420p",
            "-c:a", "aac", "-b:a", "64k", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0",
            "-hls_segment_filename", new File(folder, "seg%d.ts").getPath(), new File(folder, "index.m3u8").getPath())
            .inheritIO().start();
        if (ffmpeg.waitFor() != 0) throw new IOException("ffmpeg could not make the stand-in's recording");
        return folder;
    }

    static void serve(Socket socket) {
        try (Socket client = socket) {
            client.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] request = line(in).split(" ");
            while (line(in).length() > 0) { }
            Reply reply;
            try {
                reply = route(request[1]);
            } catch (Exception error) {
                reply = null;
            }
            if (reply == null) reply = new Reply("text/plain", "Not found".getBytes(StandardCharsets.UTF_8), 404);
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 " + reply.code + (reply.code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + reply.type
                + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(reply.body);
            out.flush();
        } catch (Exception ignored) {
        }
    }

    static String line(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int value; (value = in.read()) != -1 && value != '\n'; ) if (value != '\r') text.append((char) value);
        return text.toString();
    }

    static final class Reply {
        final String type;
        final byte[] body;
        final int code;

        Reply(String type, byte[] body, int code) {
            this.type = type;
            this.body = body;
            this.code = code;
        }
    }

    static Reply json(Object value) {
        return new Reply("application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8), 200);
    }

    static Reply route(String target) throws Exception {
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        Map<String, String> query = new HashMap<>();
        if (mark >= 0) for (String pair : target.substring(mark + 1).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        Matcher m;
        if (path.equals("/api/feeds/popular/")) {
            return json(new JSONObject().put("tabs", new JSONArray().put(new JSONObject().put("name", "Популярное")
                .put("resources", new JSONArray().put(new JSONObject().put("content_type", new JSONObject().put("model", "cardgroup"))
                    .put("url", API + "/api/feeds/popular/cards/?page=1"))))));
        }
        if (path.equals("/api/feeds/popular/cards/")) {
            List<JSONObject> all = clips(clip -> true);
            all.sort(Comparator.comparingLong((JSONObject clip) -> clip.optLong("hits")).reversed());
            return json(paged(all, 1, all.size(), null));
        }
        if (path.equals("/api/search/video/") && query.containsKey("query")) {
            String wanted = query.get("query").toLowerCase(Locale.ROOT);
            List<JSONObject> found = clips(clip -> clip.getString("title").toLowerCase(Locale.ROOT).contains(wanted)
                || channel(clip.getString("channel")).getString("name").toLowerCase(Locale.ROOT).contains(wanted));
            return json(paged(found, page, SEARCH_PAGE, "/api/search/video/?query=" + URLEncoder.encode(query.get("query"), "UTF-8") + "&"));
        }
        if ((m = match("/api/video/person/([0-9]+)/", path)) != null && channel(m.group(1)) != null) {
            String id = m.group(1);
            return json(paged(clips(clip -> clip.getString("channel").equals(id)), page, PERSON_PAGE, "/api/video/person/" + id + "/?"));
        }
        if ((m = match("/api/video/([0-9a-f]{32})/", path)) != null && clip(m.group(1)) != null) {
            return json(card(clip(m.group(1))));
        }
        if ((m = match("/api/profile/user/([0-9]+)/", path)) != null && channel(m.group(1)) != null) {
            JSONObject channel = channel(m.group(1));
            return json(new JSONObject().put("id", Long.parseLong(channel.getString("id"))).put("name", channel.getString("name"))
                .put("avatar_url", PICTURES + "/avatar/" + channel.getString("id") + ".png")
                .put("description", channel.getString("description")).put("subscribers_count", channel.getLong("subscribers")));
        }
        if (path.equals("/api/v2/comments/") && clip(query.get("video_id")) != null) {
            JSONObject clip = clip(query.get("video_id"));
            // Clips marked for the second endpoint answer here without a list, as the app expects.
            if (clip.optInt("comments_endpoint", 1) == 2) return json(new JSONObject().put("detail", "moved"));
            return json(comments(clip, page, "/api/v2/comments/?video_id=" + clip.getString("id") + "&"));
        }
        if ((m = match("/api/v2/comments/video/([0-9a-f]{32})/", path)) != null && clip(m.group(1)) != null) {
            return json(comments(clip(m.group(1)), page, "/api/v2/comments/video/" + m.group(1) + "/?"));
        }
        if ((m = match("/api/play/options/([0-9a-f]{32})/", path)) != null && clip(m.group(1)) != null) {
            String id = m.group(1);
            if (clip(id).optBoolean("live")) return json(new JSONObject().put("video_balancer", new JSONObject())
                .put("live_streams", new JSONObject().put("hls", new JSONArray().put(new JSONObject().put("url", VIDEO + "/live/" + id + ".m3u8")))));
            return json(new JSONObject().put("video_balancer", new JSONObject().put("m3u8", VIDEO + "/hls/" + id + "/master.m3u8"))
                .put("live_streams", new JSONObject()));
        }
        if ((m = match("/hls/([0-9a-f]{32})/master\\.m3u8", path)) != null && recording(m.group(1))) {
            return new Reply("application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1200000,RESOLUTION=640x360\nhigh/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=320x180\nlow/index.m3u8\n").getBytes(StandardCharsets.US_ASCII), 200);
        }
        if ((m = match("/hls/([0-9a-f]{32})/(low|high)/index\\.m3u8", path)) != null && recording(m.group(1))) {
            return new Reply("application/vnd.apple.mpegurl", Files.readAllBytes(new File(hls, "index.m3u8").toPath()), 200);
        }
        if ((m = match("/hls/([0-9a-f]{32})/(low|high)/(seg[0-9]+\\.ts)", path)) != null && recording(m.group(1))
                && new File(hls, m.group(3)).isFile()) {
            // Milliseconds each segment takes, as on a slow network; a system property, so that it
            // reaches the copy that serves, whichever class loader loaded it.
            Thread.sleep(Integer.getInteger("standin.segmentDelay", 0));
            return new Reply("video/mp2t", Files.readAllBytes(new File(hls, m.group(3)).toPath()), 200);
        }
        if ((m = match("/cover/([0-9a-f]{32})\\.png", path)) != null && clip(m.group(1)) != null) return picture(m.group(1));
        if ((m = match("/avatar/([0-9]+)\\.png", path)) != null && channel(m.group(1)) != null) return picture(m.group(1));
        return null;
    }

    static Matcher match(String pattern, String path) {
        Matcher m = Pattern.compile(pattern).matcher(path);
        return m.matches() ? m : null;
    }

    interface Filter {
        boolean accept(JSONObject clip) throws JSONException;
    }

    static List<JSONObject> clips(Filter filter) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = catalogue.getJSONArray("clips");
        for (int i = 0; i < all.length(); i++) if (filter.accept(all.getJSONObject(i))) found.add(all.getJSONObject(i));
        return found;
    }

    static JSONObject clip(String id) throws JSONException {
        List<JSONObject> found = clips(clip -> clip.getString("id").equals(id));
        return found.isEmpty() ? null : found.get(0);
    }

    static boolean recording(String id) throws JSONException {
        return clip(id) != null && !clip(id).optBoolean("live");
    }

    static JSONObject channel(String id) throws JSONException {
        JSONArray all = catalogue.getJSONArray("channels");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        return null;
    }

    /** A clip in the shape of the site's video objects. */
    static JSONObject card(JSONObject clip) throws JSONException {
        JSONObject channel = channel(clip.getString("channel"));
        String id = clip.getString("id");
        return new JSONObject().put("id", id).put("title", clip.getString("title")).put("duration", clip.getInt("duration"))
            .put("hits", clip.getLong("hits")).put("is_live", clip.optBoolean("live")).put("publication_ts", clip.getString("published"))
            .put("thumbnail_url", PICTURES + "/cover/" + id + ".png").put("video_url", API + "/video/" + id + "/")
            .put("author", new JSONObject().put("id", Long.parseLong(channel.getString("id"))).put("name", channel.getString("name"))
                .put("avatar_url", PICTURES + "/avatar/" + channel.getString("id") + ".png")
                .put("subscribers_count", channel.getLong("subscribers")));
    }

    static JSONObject paged(List<JSONObject> clips, int page, int size, String next) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(clips.size(), page * size); i++) results.put(card(clips.get(i)));
        boolean more = page * size < clips.size();
        return new JSONObject().put("results", results).put("page", page).put("has_next", more)
            .put("next", more ? API + next + "page=" + (page + 1) + "&format=json" : JSONObject.NULL);
    }

    static JSONObject comments(JSONObject clip, int page, String next) throws JSONException {
        JSONArray all = clip.optJSONArray("comments");
        JSONArray results = new JSONArray();
        int count = all == null ? 0 : all.length();
        for (int i = (page - 1) * COMMENTS_PAGE; i >= 0 && i < Math.min(count, page * COMMENTS_PAGE); i++) results.put(comment(all.getJSONObject(i)));
        boolean more = page * COMMENTS_PAGE < count;
        return new JSONObject().put("results", results).put("has_next", more)
            .put("next", more ? API + next + "page=" + (page + 1) + "&format=json" : JSONObject.NULL);
    }

    static JSONObject comment(JSONObject source) throws JSONException {
        JSONObject comment = new JSONObject().put("id", source.getInt("id")).put("text", source.getString("text"))
            .put("created_ts", source.getString("created_ts")).put("author", new JSONObject().put("name", source.getString("author")));
        JSONArray replies = source.optJSONArray("replies");
        if (replies != null) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < replies.length(); i++) list.put(comment(replies.getJSONObject(i)));
            comment.put("replies", list);
        }
        return comment;
    }

    /** A plain 160x90 picture of one colour, the colour taken from the id. */
    static Reply picture(String id) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        int colour = Color.HSBtoRGB((id.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
        for (int y = 0; y < 90; y++) for (int x = 0; x < 160; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply("image/png", png.toByteArray(), 200);
    }
}
