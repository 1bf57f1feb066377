/*
 * Turns the site's play options for a clip into the address of a recording that can be saved, or
 * refuses when only a live broadcast is offered.
 */
package com.telredex.rutube;

import java.io.IOException;

import org.json.JSONObject;

/** Picks the stream to save from the site's play options. */
public final class Playback {
    public static final class LiveException extends IOException {
        public LiveException() {
            super("Прямой эфир нельзя сохранить. Выбери запись видео");
        }
    }

    /**
     * The HLS address of a recording: video_balancer's m3u8, else its default. A live clip, or
     * options that offer only live streams, raise LiveException.
     */
    public static String stream(JSONObject options, boolean live) throws IOException {
        // The live flag is checked before anything else, so a live clip is refused even when its
        // options carry a recording address. live_streams only matters once no address was found.
        if (live) throw new LiveException();
        JSONObject balancer = options.optJSONObject("video_balancer");
        String address = balancer == null ? "" : balancer.optString("m3u8", balancer.optString("default", ""));
        if (address.length() > 0) return address;
        JSONObject streams = options.optJSONObject("live_streams");
        if (streams != null && streams.length() > 0) throw new LiveException();
        throw new IOException("Rutube не передал адрес видео");
    }
}
