/*
 * Downloads an HLS recording into one file in three stages. It reads the playlist and, if it is a
 * master playlist, reads the lowest-bandwidth variant instead. It then fetches every listed part
 * into a segments folder beside the target and finally concatenates the parts, in playlist order,
 * into the target. Parts are named by index, so calling again for the same target skips the parts
 * already fetched.
 */
package com.telredex.rutube;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/** Fetches an HLS recording segment by segment and joins it into one TS file. */
final class Hls {
    /**
     * Receives user-facing progress text; download calls it directly, before each stage and once
     * before each part.
     */
    public interface Update {
        void status(String value);
    }

    /**
     * Byte cap handed to Net.download for each part: 64 × 1024 × 1024 = 67,108,864 bytes.
     */
    private static final long SEGMENT_LIMIT = 64L * 1024 * 1024;

    public static void download(Net network, Net segments, String stream, File joined, Update update)
            throws IOException, JSONException {
        update.status("Загрузка списка частей…");
        String address = stream;
        String playlist = network.read(address);
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            // A master playlist: the lowest bandwidth variant is saved, since copies are kept on
            // the phone for offline viewing and the smallest one downloads fastest and plays on
            // the weakest decoders.
            address = variant(address, playlist);
            playlist = network.read(address);
        }
        ArrayList<String> parts = new ArrayList<String>();
        for (String line : playlist.split("\n")) {
            // Trimming also drops the carriage return of CRLF playlists. Each part is resolved
            // against the address actually read, so after a master playlist, relative parts come
            // from the variant's location.
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) parts.add(new URL(new URL(address), line).toString());
        }
        if (parts.isEmpty()) throw new IOException("В плейлисте нет частей видео");
        File folder = new File(joined.getParentFile(), "segments");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Не удалось создать папку частей");
        for (int index = 0; index < parts.size(); index++) {
            update.status("Загрузка " + (index + 1) + " из " + parts.size());
            File part = segment(folder, index);
            // Net.download renames a part into place only when it is complete, so a part found
            // here from an earlier try is kept and the download resumes after it.
            if (!part.isFile()) segments.download(parts.get(index), part, SEGMENT_LIMIT, null);
        }
        update.status("Склейка частей…");
        OutputStream output = new FileOutputStream(joined);
        try {
            byte[] buffer = new byte[65536];
            // Joining walks the index rather than listing the folder, so the order is the
            // playlist's. A missing part file ends the join with FileNotFoundException after the
            // target was opened, leaving it partly written.
            for (int index = 0; index < parts.size(); index++) {
                InputStream input = new FileInputStream(segment(folder, index));
                try {
                    for (int n; (n = input.read(buffer)) != -1; ) output.write(buffer, 0, n);
                } finally {
                    input.close();
                }
            }
        } finally {
            output.close();
        }
    }

    /**
     * Locale.US keeps the digits ASCII under any default locale: index 0 gives 00000.ts and index
     * 12 gives 00012.ts.
     */
    private static File segment(File folder, int index) {
        return new File(folder, String.format(Locale.US, "%05d.ts", index));
    }

    private static String variant(String address, String playlist) throws IOException {
        String chosen = null;
        // bandwidth is -1 while no #EXT-X-STREAM-INF tag awaits its URI. A tag without BANDWIDTH
        // scores Long.MAX_VALUE - 1, still below the starting lowest, so such a variant is taken
        // only when nothing smaller is listed.
        long lowest = Long.MAX_VALUE, bandwidth = -1;
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                // The leading colon or comma keeps AVERAGE-BANDWIDTH from matching, since there
                // BANDWIDTH follows a hyphen.
                Matcher value = Pattern.compile("[:,]BANDWIDTH=([0-9]+)").matcher(line);
                bandwidth = value.find() ? Long.parseLong(value.group(1)) : Long.MAX_VALUE - 1;
            } else if (bandwidth >= 0 && line.length() > 0 && !line.startsWith("#")) {
                // Strict < keeps the first of equal variants; for tags of 800000 then 400000, the
                // second URI wins. Comment lines between a tag and its URI leave the pending value
                // in place.
                if (bandwidth < lowest) {
                    lowest = bandwidth;
                    chosen = line;
                }
                bandwidth = -1;
            }
        }
        if (chosen == null) throw new IOException("В плейлисте нет вариантов видео");
        return new URL(new URL(address), chosen).toString();
    }
}
