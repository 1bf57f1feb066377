/*
 * Collects up to 40 unique clips by crawling Rutube JSON API endpoints. load fetches the
 * normalized first endpoint on the calling thread, then handles one reply per loop pass. Clips go
 * through Clip.walk, are deduplicated by id, and are pushed to Progress. A reply that yields no
 * clips is mined by sources for links, which api normalizes and queues. Up to two follow-ups run
 * at once on a pool, capped at eight requests in total. The report and requests fields record the
 * crawl, and check enforces cancellation throughout.
 */
package com.telredex.rutube;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class FeedLoader {
    /**
     * active is polled by check as the cancellation signal; read returns the response body for a
     * URL.
     */
    public interface Transport { boolean active(); String read(String url) throws IOException, JSONException; }
    public interface Progress { void cards(ArrayList<Clip> cards); }
    /**
     * Holds either the body or the captured failure, plus the elapsed time, so a fetch running on
     * a worker never throws.
     */
    public static final class Reply { String raw; Exception error; long milliseconds; }

    private static final int MAX_CARDS = 40;
    private static final int MAX_REQUESTS = 8;

    /**
     * report is only appended to, so it grows across load calls; requests is reset at the start of
     * each load.
     */
    String report = "";
    int requests;

    /**
     * check runs before the network call, so a cancelled transport yields a Reply carrying
     * InterruptedIOException. Elapsed nanoseconds are divided by one million to give milliseconds.
     */
    private Reply read(final String url, final Transport transport) {
        Reply reply = new Reply();
        long start = System.nanoTime();
        try { check(transport); reply.raw = transport.read(url); }
        catch (Exception error) { reply.error = error; }
        reply.milliseconds = (System.nanoTime() - start) / 1000000L;
        return reply;
    }

    /**
     * Lombok's SneakyThrows lets load rethrow the stored checked exception, and those from waiting
     * on the pool, without declaring them.
     */
    @SneakyThrows
    public ArrayList<Clip> load(String input, final Transport transport, Progress progress) {
        ArrayList<Clip> cards = new ArrayList<Clip>();
        LinkedList<String> queue = new LinkedList<String>();
        HashSet<String> sources = new HashSet<String>(), ids = new HashSet<String>();
        // An unacceptable input makes api throw here, before any request or thread pool exists.
        final String first = api(input);
        sources.add(first);
        requests = 1;
        Exception error = null;
        boolean media = false, hasResults = false, rejected = false;
        Reply reply = read(first, transport);
        ExecutorService workers = Executors.newFixedThreadPool(2);
        ExecutorCompletionService<Reply> finished = new ExecutorCompletionService<Reply>(workers);
        int active = 0;
        try {
            while (true) {
                check(transport);
                report += "response: " + reply.milliseconds + " ms\n";
                Object document = null;
                // Only the latest error is kept, and it is thrown only if the crawl ends with no
                // cards.
                if (reply.error != null) { error = reply.error; report += reply.error.getClass().getSimpleName() + "\n"; }
                else try { document = new JSONTokener(reply.raw).nextValue(); }
                catch (Exception jsonError) { error = jsonError; report += "invalid_json\n"; }

                if (document != null) {
                    JSONArray keys = document instanceof JSONObject ? ((JSONObject) document).names() : null;
                    report += "keys=" + (keys == null ? "array" : keys.toString()) + "\n";
                    // Becomes true once any reply is a JSON array or an object with a results
                    // array; it later separates an empty list from an unexpected shape.
                    hasResults |= document instanceof JSONArray ||
                            (document instanceof JSONObject && ((JSONObject) document).opt("results") instanceof JSONArray);
                    ArrayList<Clip> found = new ArrayList<Clip>();
                    Clip.walk(document, found, 0);
                    int before = cards.size();
                    // The size check comes first, so ids stop being recorded once the cap is
                    // reached; ids.add both tests for and records a duplicate.
                    for (Clip clip : found) if (cards.size() < MAX_CARDS && ids.add(clip.id)) cards.add(clip);
                    // The listener receives a copy, so later additions do not change what it
                    // holds.
                    if (cards.size() > before && progress != null) progress.cards(new ArrayList<Clip>(cards));
                    report += "cards=" + found.size() + "\n";
                    if (cards.size() >= MAX_CARDS) break;
                    // Only replies without clips are mined for links; pages that produced clips
                    // are not followed.
                    if (found.isEmpty()) {
                        ArrayList<String> next = new ArrayList<String>();
                        sources(document, false, next, 0);
                        media |= !next.isEmpty();
                        report += "sources=" + next.size() + "\n";
                        for (String item : next) try {
                            String endpoint = api(item);
                            // Links are normalized before the duplicate check, so different
                            // spellings of one endpoint collapse. The queue holds at most 24, and
                            // any link that api refuses sets rejected.
                            if (queue.size() < 24 && sources.add(endpoint)) {
                                queue.add(endpoint);
                            } } catch (IOException ignored) { rejected = true; }
                    }
                }
                // Keeps at most two requests in flight, matching the pool size. Counting the first
                // request, the cap of eight allows seven follow-ups.
                while (active < 2 && requests < MAX_REQUESTS && !queue.isEmpty()) {
                    final String item = queue.removeFirst();
                    finished.submit(new Callable<Reply>() { public Reply call() { return read(item, transport); } });
                    active++;
                    requests++;
                }
                if (active == 0) break;
                Future<Reply> ready;
                // The 250 ms poll timeout means cancellation is checked at least four times a
                // second while waiting.
                do { check(transport); ready = finished.poll(250, TimeUnit.MILLISECONDS); } while (ready == null);
                reply = ready.get();
                active--;
            }
        } finally {
            // Interrupts any in-flight reads whether the loop ended by break, cancellation or
            // exception.
            workers.shutdownNow();
        }
        report += "requests=" + requests + ", videos=" + cards.size() + "\n";
        // With no cards, the last error is thrown if there was one. Otherwise an IOException
        // follows if links were found, a link was refused, or no results list was seen. An empty
        // results list with none of these returns an empty list.
        if (cards.isEmpty()) {
            if (error != null) throw error;
            if (media || rejected || !hasResults) throw new IOException(
                    "Rutube не передал список роликов. Удерживай сообщение, чтобы скопировать отчёт");
        }
        return cards;
    }

    public static void check(Transport transport) throws InterruptedIOException {
        if (!transport.active() || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Отменено");
    }

    public static String api(String input) throws IOException {
        try {
            URL parsed = new URL(new URL("https://rutube.ru/"), input);
            if (!parsed.getHost().equalsIgnoreCase("rutube.ru") || parsed.getUserInfo() != null ||
                    (parsed.getPort() != -1 && parsed.getPort() != 443) ||
                    (!parsed.getProtocol().equals("https") && !parsed.getProtocol().equals("http")) ||
                    !parsed.getPath().startsWith("/api/") || parsed.getPath().contains("..") || parsed.getPath().contains("\\"))
                throw new IOException("Недопустимый источник");
            String query = parsed.getQuery();
            return "https://rutube.ru" + parsed.getPath() +
                    (query == null ? "?format=json" : "?" + query + (query.contains("format=") ? "" : "&format=json"));
        } catch (MalformedURLException invalid) { throw new IOException("Неверный источник"); }
    }

    public static void sources(Object source, boolean media, ArrayList<String> next, int depth) {
        // The size check runs on entry and each call adds at most one link, so the list ends with
        // at most 33. Depth stops at 12 levels.
        if (depth > 12 || next.size() > 32) return;
        if (source instanceof JSONArray) {
            JSONArray array = (JSONArray) source;
            for (int index = 0; index < array.length(); index++) sources(array.opt(index), media, next, depth + 1);
        } else if (source instanceof JSONObject) {
            JSONObject object = (JSONObject) source;
            // A url is taken from objects that have content_type, or from any object under a
            // resources key, because the media flag passes down to all descendants.
            if (media || object.has("content_type")) {
                String address = object.optString("url", "");
                if (address.length() > 0) next.add(address);
            }
            // Only these container keys are descended into; every other key is ignored.
            for (String key : new String[] {"tabs", "resources", "results", "object",
                    "items", "data", "content", "cards", "blocks"}) {
                Object value = object.opt(key);
                if (value != null) sources(value, key.equals("resources") || media, next, depth + 1);
            }
        }
    }

    /**
     * Wraps the clips as {"results": [...]}, the object shape that load counts toward hasResults.
     */
    public static String serialize(ArrayList<Clip> clips) throws JSONException {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        for (Clip clip : clips) array.put(clip.json());
        object.put("results", array);
        return object.toString();
    }
}
