/*
 * Turns emoji code-point sequences in text into inline images drawn from app assets. The
 * constructor reads an index of hyphen-separated hex sequences into a character trie, dropping
 * U+FE0F. render then scans text for the longest trie match at each position and covers each match
 * with a Picture span. When drawn, the span fetches a PNG through a 96-entry LRU bitmap cache and
 * scales it to the paint's font height. get hands out one shared instance, built with the
 * AssetManager from the first call.
 */
package com.telredex.rutube;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Emoji {
    /**
     * Created lazily by get, and later get calls ignore their assets argument.
     */
    private static Emoji shared;

    private final Node root = new Node();
    /**
     * With access order set to true, each get moves an entry to the tail. removeEldestEntry drops
     * the least recently used image once a 97th is inserted, so at most 96 stay decoded.
     * Access-ordered get mutates the map, so it is touched only inside the synchronized bitmap
     * method.
     */
    private final Map<String, Bitmap> bitmaps = new LinkedHashMap<String, Bitmap>(96, 0.75f, true) {
        @Override public boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) { return size() > 96; }
    };
    private final AssetManager assets;

    public static synchronized Emoji get(AssetManager assets) {
        if (shared == null) shared = new Emoji(assets);
        return shared;
    }

    /**
     * Reads the whole index up front. A missing or unreadable index becomes an
     * IllegalStateException, so construction fails rather than producing an empty trie.
     */
    public Emoji(AssetManager assets) {
        this.assets = assets;
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(assets.open("emoji-index.txt"), "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null;) {
                    StringBuilder value = new StringBuilder();
                    // Example: the line "2764-fe0f" stores only U+2764 in the trie, but the key
                    // stays the full line, so it still names the image file. A supplementary point
                    // such as 1f600 is appended as a surrogate pair.
                    for (String code : line.split("-")) {
                        int point = Integer.parseInt(code, 16);
                        if (point != 0xFE0F) value.append(Character.toChars(point));
                    }
                    add(value.toString(), line);
                }
            } finally { reader.close(); }
        } catch (IOException error) {
            throw new IllegalStateException("Emoji assets are missing", error);
        }
    }

    /**
     * Descends one UTF-16 unit per level, so a supplementary code point occupies two nodes. The
     * final node receives the key, and a later duplicate value overwrites the earlier key.
     */
    private void add(String value, String key) {
        Node node = root;
        for (int index = 0; index < value.length(); index++) {
            Character symbol = Character.valueOf(value.charAt(index));
            Node child = node.children.get(symbol);
            if (child == null) {
                child = new Node();
                node.children.put(symbol, child);
            }
            node = child;
        }
        node.key = key;
    }

    /**
     * Greedy longest-match scan. The original text object is returned unchanged when nothing
     * matches, so no SpannableString is allocated.
     */
    public CharSequence render(String text) {
        SpannableString result = null;
        int begin = 0;
        while (begin < text.length()) {
            Node node = root;
            String match = null;
            // matchEnd marks the end of the longest complete sequence so far, while position may
            // run ahead looking for a longer one.
            int position = begin, matchEnd = begin;
            while (position < text.length()) {
                char symbol = text.charAt(position);
                // Emoji presentation selectors are skipped and absorbed into a preceding match
                if (symbol == 0xFE0F && position > begin) {
                    // A U+FE0F directly after the matched end extends matchEnd, so the span also
                    // hides the selector. Elsewhere the selector is skipped without being looked
                    // up.
                    if (match != null && matchEnd == position) { matchEnd++; position++; continue; }
                    position++;
                    continue;
                }
                node = node.children.get(Character.valueOf(symbol));
                if (node == null) break;
                position++;
                if (node.key != null) { match = node.key; matchEnd = position; }
            }
            // A text presentation selector keeps the plain glyph
            if (matchEnd < text.length() && text.charAt(matchEnd) == 0xFE0E) match = null;
            if (match == null) {
                // Steps by a whole code point, so an unmatched surrogate pair is never split and
                // no scan starts at a low surrogate.
                begin += Character.charCount(Character.codePointAt(text, begin));
            } else {
                if (result == null) result = new SpannableString(text);
                result.setSpan(new Picture(match), begin, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                begin = matchEnd;
            }
        }
        return result == null ? text : result;
    }

    /**
     * Lookup, decode and insert all run under the instance lock, so the cache order and contents
     * change together. inScaled is false, so the image keeps its stored pixel size and is scaled
     * only when drawn.
     */
    private synchronized Bitmap bitmap(String key) {
        Bitmap image = bitmaps.get(key);
        if (image != null) return image;
        try {
            InputStream input = assets.open("emoji/" + key + ".png");
            try { BitmapFactory.Options options = new BitmapFactory.Options(); options.inScaled = false;
                image = BitmapFactory.decodeStream(input, null, options); } finally { input.close(); }
        } catch (IOException error) {
            throw new IllegalStateException("Emoji image is missing", error);
        }
        if (image == null) throw new IllegalStateException("Invalid emoji image");
        bitmaps.put(key, image);
        return image;
    }

    /**
     * A trie node keyed by a single char; a non-null key marks the end of a known sequence and
     * holds its index line.
     */
    public static final class Node { final Map<Character, Node> children = new HashMap<Character, Node>(); String key; }

    public final class Picture extends ReplacementSpan {
        private final String key;
        public Picture(String key) { this.key = key; }
        /**
         * Copies the paint's metrics so the line height stays the same as for plain text. The
         * returned width equals the font height, so the image is square; for example, ascent -30
         * and descent 8 give a width of 38.
         */
        @Override public int getSize(Paint paint, CharSequence text, int begin, int end, Paint.FontMetricsInt metrics) {
            Paint.FontMetricsInt source = paint.getFontMetricsInt();
            if (metrics != null) { metrics.top = source.top; metrics.ascent = source.ascent;
                metrics.descent = source.descent; metrics.bottom = source.bottom; metrics.leading = source.leading; }
            return source.descent - source.ascent;
        }
        @Override public void draw(Canvas canvas, CharSequence text, int begin, int end, float x, int top, int y, int bottom, Paint paint) {
            Paint.FontMetricsInt source = paint.getFontMetricsInt();
            // The ascent is negative, so the top lies above the baseline. With y=100 and the
            // metrics above, the destination rectangle spans 70 to 108 vertically and 38 wide.
            int height = source.descent - source.ascent, imageTop = y + source.ascent;
            canvas.drawBitmap(bitmap(key), null, new Rect(Math.round(x), imageTop, Math.round(x) + height, imageTop + height),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
    }
}
