/*
 * Turns loosely shaped JSON from the video API into flat video records and writes them back out in
 * one fixed shape. parse tokenizes a payload, and walk descends through arrays and a fixed list of
 * container keys. It collects objects that carry a 32-hex-digit id, as found by id, together with
 * at least one video-like field. The constructor reads each field through fallback key names, and
 * json writes the keys the constructor tries first, so a Clip rebuilt from its own json output
 * keeps its values. meta and duration format the view count and length for display.
 */
package com.telredex.rutube;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Clip {
    String id;
    String title;
    String thumb = "";
    String avatar = "";
    /**
     * -1 means the count is unknown; the same applies to views.
     */
    long subscribers = -1;
    String channelId = "";
    int duration;
    boolean live;
    long views = -1;
    String author;
    String published;

    public Clip(JSONObject item) {
        id = id(item);
        title = item.optString("title", item.optString("name", "Видео"));
        live = item.optBoolean("is_live", item.optBoolean("is_livestream", false));
        JSONObject author = item.optJSONObject("author");
        String channel = author == null ? item.optString("channel_id", "")
            : author.optString("id", author.optString("channel_id", ""));
        // Only ids of 1 to 20 digits are kept; anything else becomes "".
        channelId = channel.matches("[0-9]{1,20}") ? channel : "";
        avatar = author == null ? item.optString("avatar_url", "")
            : author.optString("avatar_url", author.optString("avatar", ""));
        subscribers = author == null ? item.optLong("subscribers_count", -1)
            : author.optLong("subscribers_count", author.optLong("subscriber_count", -1));
        this.author = author == null ? item.optString("feed_name", "") : author.optString("name", "");
        thumb = item.optString("thumbnail_url", item.optString("picture_url", ""));
        // Forces https, because Covers downloads only https URLs.
        if (thumb.startsWith("http://")) thumb = "https://" + thumb.substring(7);
        duration = item.optInt("duration", 0);
        views = item.optLong("hits", item.optLong("views_count", -1));
        published = item.optString("publication_ts", item.optString("created_ts", ""));
    }

    public JSONObject json() throws JSONException {
        JSONObject item = new JSONObject();
        item.put("id", id); item.put("title", title); item.put("thumbnail_url", thumb);
        item.put("duration", duration); item.put("is_live", live); item.put("hits", views);
        item.put("publication_ts", published); item.put("feed_name", author);
        JSONObject channel = new JSONObject();
        channel.put("id", channelId); channel.put("name", author); channel.put("avatar_url", avatar);
        // Omitted when unknown, so reading it back yields -1 again.
        if (subscribers >= 0) channel.put("subscribers_count", subscribers);
        item.put("author", channel);
        return item;
    }

    public static ArrayList<Clip> parse(String payload) throws JSONException {
        ArrayList<Clip> found = new ArrayList<>();
        // nextValue accepts a top-level object or array. A payload that is a bare scalar yields an
        // empty list.
        walk(new JSONTokener(payload).nextValue(), found, 0);
        return found;
    }

    // Searches nested API responses for video objects, limited in depth and result count.
    public static void walk(Object value, ArrayList<Clip> out, int depth) {
        // Each array or object level adds one to depth, so nothing deeper than 12 levels is
        // visited. Collection also stops once 100 clips are found.
        if (depth > 12 || out.size() >= 100) return;
        if (value instanceof JSONArray) {
            JSONArray list = (JSONArray) value;
            for (int i = 0; i < list.length(); i++) walk(list.opt(i), out, depth + 1);
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONObject embedded = object.optJSONObject("video");
            // When a wrapper holds a "video" object with a valid id, the wrapper's other fields
            // are merged in, with the inner object's values winning on shared keys. The merged
            // copy is handled instead of the wrapper. Copying through toString leaves the input
            // untouched. If the merge throws, the wrapper is processed normally below.
            if (embedded != null && id(embedded).matches("[a-fA-F0-9]{32}")) try {
                JSONObject merged = new JSONObject(object.toString());
                merged.remove("video");
                for (Iterator<String> keys = embedded.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, embedded.opt(key));
                }
                walk(merged, out, depth + 1);
                return;
            } catch (Exception ignored) {}
            String found = id(object);
            // A bare id reference with none of these fields is not collected; the walk descends
            // into its container keys instead.
            if (found.matches("[a-fA-F0-9]{32}") && (object.has("title") || object.has("duration")
                    || object.has("thumbnail_url") || object.has("video_url"))) {
                // The first occurrence of an id wins. A collected object is not searched further.
                for (Clip old : out) if (old.id.equals(found)) return;
                out.add(new Clip(object));
            } else for (String key : new String[]{"results", "object", "items", "data", "cards", "content", "video", "videos", "payload", "list"}) {
                Object nested = object.opt(key);
                if (nested != null) walk(nested, out, depth + 1);
            }
        }
    }

    public static String id(JSONObject item) {
        // Returns the first listed key whose value, as a string, is exactly 32 hex characters.
        for (String key : new String[]{"id", "video_id", "code", "object_id"}) {
            String value = item.optString(key, "");
            if (value.matches("[a-fA-F0-9]{32}")) return value;
        }
        for (String key : new String[]{"video_url", "embed_url", "url"}) {
            // For example, a url containing "rutube.ru/video/" followed by 32 hex characters
            // returns those characters with their case kept.
            Matcher matcher = Pattern.compile("rutube\\.ru/(?:video/|play/embed/)([a-fA-F0-9]{32})")
                .matcher(item.optString(key, ""));
            if (matcher.find()) return matcher.group(1);
        }
        return "";
    }

    public String meta() {
        if (views < 0) return "";
        // Locale.US forces a dot as the decimal separator: 1,234,567 views gives "1.2 млн
        // просмотров" and 2,500 gives "2.5 тыс. просмотров".
        if (views >= 1_000_000) return String.format(Locale.US, "%.1f млн просмотров", views / 1_000_000d);
        if (views >= 1_000) return String.format(Locale.US, "%.1f тыс. просмотров", views / 1_000d);
        return views + " просмотров";
    }

    public String duration() {
        if (live) return "ЭФИР";
        // A live flag overrides the length. Otherwise 3725 s gives "1:02:05" and 125 s gives
        // "2:05".
        return duration >= 3600
            ? String.format(Locale.US, "%d:%02d:%02d", duration / 3600, (duration / 60) % 60, duration % 60)
            : String.format(Locale.US, "%d:%02d", duration / 60, duration % 60);
    }
}
