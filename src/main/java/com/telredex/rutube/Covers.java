/*
 * Shows video cover images in ImageViews, using an access-ordered in-memory bitmap cache, one JPEG
 * file per id in the app's files directory, and downloads on three worker threads. bind either
 * shows a cached bitmap, attaches the view to a request already in flight for that id, or queues a
 * new Request. Request.run decodes or downloads off the calling thread, then posts through
 * runOnUiThread to update the shared maps and set the images. Views are matched by their tag, so a
 * reused view only receives the bitmap for the id it currently holds. Ids that fail are skipped
 * for 15 seconds.
 */
package com.telredex.rutube;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class Covers {
    /**
     * Limit on the total decoded pixel bytes kept in memory, measured with bytes().
     */
    private static final int MEMORY_LIMIT = 2 * 1024 * 1024;
    private final Activity activity;
    private final Net net;
    /**
     * Fixed at three threads with room for 32 queued tasks. Further submissions throw
     * RejectedExecutionException, which bind handles.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 0, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(32));
    /**
     * Access order is on, so iteration runs from the least recently used entry, and the eviction
     * loop removes those first.
     */
    private final LinkedHashMap<String, Bitmap> memory = new LinkedHashMap<>(16, 0.75f, true);
    private final HashMap<String, Request> pending = new HashMap<>();
    /**
     * Deadlines on the elapsedRealtime clock, in milliseconds.
     */
    private final HashMap<String, Long> retryAfter = new HashMap<>();
    private int memoryBytes;

    public Covers(Activity activity, Net net) {
        this.activity = activity;
        this.net = net;
    }

    public void bind(Clip item, ImageView target) {
        // The tag is set before any early return, so a callback still running for an older id will
        // not draw into this view.
        target.setTag(item.id);
        Bitmap cached = memory.get(item.id);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        Request request = pending.get(item.id);
        if (request != null) {
            // Drops references whose views have been collected before adding this one.
            for (Iterator<WeakReference<ImageView>> i = request.targets.iterator(); i.hasNext(); ) {
                if (i.next().get() == null) i.remove();
            }
            request.targets.add(new WeakReference<>(target));
            return;
        }
        Long blockedUntil = retryAfter.get(item.id);
        if (blockedUntil != null && blockedUntil > SystemClock.elapsedRealtime()) return;
        File cover = new File(activity.getFilesDir(), "thumb-" + item.id + ".jpg");
        String url = item.thumb.startsWith("//") ? "https:" + item.thumb : item.thumb;
        // Protocol-relative "//" URLs were given https above. With no usable URL and no stored
        // file there is nothing to load.
        if (!url.startsWith("https://") && !cover.isFile()) return;
        request = new Request(item.id, url, cover);
        request.targets.add(new WeakReference<>(target));
        pending.put(item.id, request);
        try {
            pool.execute(request);
        } catch (RejectedExecutionException rejected) {
            // Queue full: the pending entry is removed so a later bind can try again.
            pending.remove(item.id);
        }
    }

    private static int bytes(Bitmap bitmap) {
        // For example, a 480x270 RGB_565 bitmap has 960 bytes per row, giving 259,200 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    // Decodes at most about 480 px per side, halving the sample size until it fits.
    private static Bitmap decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // For example, 1280x720 goes to sample 2 (640x360, still wider than 480) and then to 4
        // (320x180), which fits.
        while (options.outWidth / options.inSampleSize > 480
                || options.outHeight / options.inSampleSize > 480) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        // Two bytes per pixel with no alpha, which halves memory compared with ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public void cancelRequests() {
        // Queued tasks are dropped and running ones have their connections cancelled. Clearing
        // pending makes any callback that still arrives fail the identity check in run, so its
        // result is discarded.
        pool.getQueue().clear();
        for (Request request : pending.values()) request.connection.cancel();
        pending.clear();
    }

    public void close() {
        cancelRequests();
        // Also interrupts workers that are still running.
        pool.shutdownNow();
    }

    public final class Request implements Runnable {
        final String id;
        final String url;
        final File disk;
        final ArrayList<WeakReference<ImageView>> targets = new ArrayList<>();
        /**
         * Each request has its own connection forked from net, so cancelRequests can cancel each
         * one separately.
         */
        final Net connection = net.fork().quickRequests();

        public Request(String id, String url, File disk) {
            this.id = id;
            this.url = url;
            this.disk = disk;
        }

        @Override
        public void run() {
            File temporary = null;
            Bitmap bitmap = null;
            try {
                // A stored file is tried first. If it does not decode, the image is downloaded
                // again and the file is replaced.
                if (disk.isFile()) bitmap = decode(disk);
                if (bitmap == null && url.startsWith("https://")) {
                    temporary = File.createTempFile("cover-", ".tmp", activity.getCacheDir());
                    connection.download(url, temporary, 3 * 1024 * 1024, null);
                    bitmap = decode(temporary);
                    if (bitmap != null) {
                        // Re-encode the downscaled image before storing it on disk.
                        boolean stored;
                        FileOutputStream output = new FileOutputStream(temporary);
                        try {
                            stored = bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output);
                        } finally {
                            output.close();
                        }
                        // Once renamed, the file has its permanent name, so the delete in finally
                        // only removes leftovers from steps that failed.
                        if (stored) temporary.renameTo(disk);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (temporary != null) temporary.delete();
            }
            Bitmap result = bitmap;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ignores this result if it was cancelled or superseded by a newer request for
                    // the same id.
                    if (pending.get(id) != Request.this) return;
                    pending.remove(id);
                    if (result == null) {
                        // The map is emptied outright at 100 entries, which keeps its size
                        // bounded.
                        if (retryAfter.size() >= 100) retryAfter.clear();
                        retryAfter.put(id, SystemClock.elapsedRealtime() + 15_000);
                        return;
                    }
                    retryAfter.remove(id);
                    memory.put(id, result);
                    memoryBytes += bytes(result);
                    // Evicts entries in least-recently-used order until the total is back under
                    // the limit. The new entry is iterated last.
                    for (Iterator<Bitmap> old = memory.values().iterator(); memoryBytes > MEMORY_LIMIT && old.hasNext(); ) {
                        memoryBytes -= bytes(old.next());
                        old.remove();
                    }
                    for (WeakReference<ImageView> reference : targets) {
                        ImageView view = reference.get();
                        if (view != null && id.equals(view.getTag())) view.setImageBitmap(result);
                    }
                }
            });
        }
    }
}
