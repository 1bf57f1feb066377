/*
 * Runs downloads in the background as an Android foreground service. send starts it with a clip as
 * JSON; onStartCommand records the clip in the saved DownloadQueue and starts a single worker
 * thread. The worker claims queued clips one at a time, runs a VideoPreparation on each and
 * records DONE or ERROR. Static helpers use the live instance's queue when there is one and
 * otherwise load downloads.json. The service monitor guards worker, runningId and preparation, so
 * cancel can reach the running preparation. When the worker ends it posts to the main thread,
 * which restarts it if work is still queued or else stops the service.
 */
package com.telredex.rutube;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {
public interface Factory {
    VideoPreparation create();
}
/**
 * When set, it supplies each clip's VideoPreparation; when null, a new VideoPreparation is made
 * per clip.
 */
static volatile Factory testFactory;

static final String CHANNEL = "video_downloads";
static final int NOTICE = 71;
/**
 * Set in onCreate only after the queue has loaded, and cleared in onDestroy. The static helpers
 * use it to share the live queue instead of reading the file.
 */
static volatile DownloadService instance;

Store store;
DownloadQueue queue;
/**
 * Built when the service object is constructed, so its posts run on the main thread.
 */
Handler main = new Handler();
Thread worker;
/**
 * Id of the clip being prepared, or null between clips. It is volatile because busy reads it
 * without the lock.
 */
volatile String runningId;
volatile boolean stopping;
VideoPreparation preparation;
PowerManager.WakeLock wake;
/**
 * Start id of the latest command. Passing it to stopSelf(int) means a stop is skipped if a newer
 * start has arrived.
 */
int lastStart;
/**
 * Reset to 0 for each clip, so the first progress update always passes the throttle.
 */
long lastProgress;

/**
 * From Android O the service is started as a foreground service, with startForegroundService
 * looked up by reflection, and onStartCommand must then call startForeground. The clip travels as
 * a JSON string in the "clip" extra.
 */
public static void send(Context context, String action,
       Clip clip) throws IllegalAccessException,
       NoSuchMethodException,
       InvocationTargetException, JSONException {
    Intent intent =
     new Intent(context, DownloadService.class)
      .setAction(action);
    if (clip != null) {
        intent.putExtra("clip",
         clip.json().toString());
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Context.class
         .getMethod("startForegroundService",
          Intent.class).invoke(context, intent);
    } else {
        context.startService(intent);
    }
}

/**
 * The fallback loads with resume false, so entries saved as ACTIVE are shown as saved; any load
 * failure yields an empty list.
 */
public static ArrayList<DownloadQueue.Item> items(
       Context context) {
    DownloadService service = instance;
    if (service != null && service.queue != null)
        return service.queue.snapshot();
    try {
        return new DownloadQueue(
         context.getFilesDir(), false).snapshot();
    } catch (Exception ex) {
        return new ArrayList<DownloadQueue.Item>();
    }
}

public static DownloadQueue.Item item(Context context,
                                 String id) {
    for (DownloadQueue.Item item : items(context)) {
        if (item.clip.id.equals(id)) return item;
    }
    return null;
}

/**
 * True while the worker is still on this clip, even after cancel has finished its entry, or while
 * its entry is queued or active.
 */
public static boolean busy(Context context, String id) {
    DownloadService service = instance;
    if (service != null &&
          id.equals(service.runningId)) return true;
    DownloadQueue.Item item = item(context, id);
    return item != null && item.pending();
}

/**
 * Without a live service the id is removed from a freshly loaded queue, which rewrites
 * downloads.json.
 */
public static void forget(Context context, String id)
      throws IOException, JSONException {
    DownloadService service = instance;
    if (service != null && service.queue != null)
        service.queue.remove(id);
    else
        new DownloadQueue(context.getFilesDir(), false)
         .remove(id);
}

@Override public void onCreate() {
    super.onCreate();
    try {
        store = new Store(getFilesDir());
        // Loading with resume true puts downloads left ACTIVE back in the queue. If loading fails,
        // queue stays null and the service stops itself.
        queue = new DownloadQueue(getFilesDir(), true);
        instance = this;
    } catch (Exception ex) {
        stopSelf();
    }
}

@Override public int onStartCommand(Intent intent,
                     int flags, int start) {
    lastStart = start;
    try {
        // Called before any check, since a service started through startForegroundService must
        // enter the foreground.
        startForeground(NOTICE,
         notification(
          "Загрузки Rube",
          "Подготовка очереди…", true));
        if (queue == null) {
            stopSelf(start);
            return START_NOT_STICKY;
        }
        Clip clip = null;
        if (intent != null && intent.hasExtra("clip"))
            clip = new Clip(new JSONObject(
             intent.getStringExtra("clip")));
        if (clip != null) {
            // The "cancel" action stops the clip. Any other action with a clip enqueues it unless
            // the store already reports it ready, and live clips are refused.
            if ("cancel".equals(intent.getAction())) {
                cancel(clip.id);
            } else if (!store.ready(clip.id)) {
                if (clip.live) throw new Playback.LiveException();
                // Under the service lock, if the worker is still running this clip but its entry
                // is no longer pending, a new enqueue would start a second run while the first is
                // stopping, so it is refused. info.json is written into the clip's directory
                // before the enqueue.
                synchronized (DownloadService.this) {
                    if (clip.id.equals(runningId) &&
                          !queue.pending(clip.id))
                        throw new IOException(
                         "Дождись остановки и нажми " +
                         "«Скачать» ещё раз");
                    Store.write(new File(
                     store.dir(clip.id), "info.json"),
                     clip.json().toString());
                    queue.enqueue(clip);
                }
            }
        }
        startWorker();
    } catch (Exception ex) {
        // Errors appear as a toast. The worker is still started, so entries already queued go
        // ahead.
        String text = ex.getMessage();
        if (text == null)
            text = "Не удалось начать загрузку";
        Toast.makeText(this, text,
         Toast.LENGTH_LONG).show();
        startWorker();
        return START_NOT_STICKY;
    }
    return START_STICKY;
}

/**
 * finish sets STOPPED first, so the worker's later pending check fails and it records neither DONE
 * nor ERROR. The preparation is cancelled only when it belongs to this clip.
 */
public void cancel(String id) throws IOException,
      JSONException {
    synchronized (DownloadService.this) {
        queue.finish(id, DownloadQueue.STOPPED,
         "Остановлено · можно продолжить");
        if (id.equals(runningId) &&
              preparation != null)
            preparation.cancel();
    }
}

/**
 * At most one worker runs at a time. Once onDestroy sets stopping, no new worker starts.
 */
public void startWorker() {
    synchronized (DownloadService.this) {
        if (stopping || queue == null ||
              worker != null) return;
        worker = new Thread(new Runnable() {
            public void run() { work(); }
        }, "Rube downloads");
        worker.start();
    }
}

public void work() {
        String lastTitle = null;
        int failed = 0;
        try {
            // A partial wake lock keeps the CPU running for the whole loop and is released in the
            // outer finally.
            wake = ((PowerManager)
             getSystemService(POWER_SERVICE))
             .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
              "Rube:download");
            wake.acquire();
            while (!stopping) {
                final DownloadQueue.Item item;
                // Claiming the entry and setting runningId and preparation under one lock means
                // cancel sees either no running clip or both fields set.
                synchronized (DownloadService.this) {
                    item = queue.next();
                    if (item == null) break;
                    runningId = item.clip.id;
                    preparation = testFactory == null
                     ? new VideoPreparation()
                     : testFactory.create();
                    lastProgress = 0;
                }
                notice(item.clip.title,
                 item.status, true);
                try {
                    preparation.prepare(this, store,
                     item.clip,
                     new VideoPreparation.Update() {
                        public void status(String text) {
                            progress(item.clip.id,
                             item.clip.title, text);
                        }
                    });
                    // DONE is recorded only if the entry is still pending, so a cancelled clip
                    // keeps STOPPED.
                    if (queue.pending(item.clip.id)) {
                        queue.finish(item.clip.id,
                         DownloadQueue.DONE,
                         "Скачано · можно смотреть без " +
                         "интернета");
                        lastTitle = item.clip.title;
                    }
                } catch (Exception ex) {
                    if (queue.pending(item.clip.id)) {
                        String text = ex.getMessage();
                        if (text == null) text =
                         "Проверь соединение и повтори " +
                         "загрузку";
                        // Long messages are cut to 300 characters before being stored as the
                        // status.
                        if (text.length() > 300)
                            text = text.substring(0, 300);
                        queue.finish(item.clip.id,
                         DownloadQueue.ERROR, text);
                        failed += 1;
                    }
                } finally {
                    // Cleared under the lock so a later cancel cannot reach the preparation of a
                    // clip that has ended.
                    synchronized (DownloadService.this) {
                        preparation = null;
                        runningId = null;
                    }
                }
            }
        } catch (Exception ex) {
            // The worker itself failed: mark any running download as interrupted
            try {
                // runningId is null here when the failure came before a clip was claimed, such as
                // in next or the wake lock.
                if (runningId != null)
                    queue.finish(runningId,
                     DownloadQueue.ERROR,
                     "Загрузка прервана. " +
                     "Попробуй ещё раз");
            } catch (Exception ignored) {}
            failed += 1;
        } finally {
            if (wake != null && wake.isHeld())
                wake.release();
            final String finished = lastTitle;
            final int errors = failed;
            // Runs on the main thread. While worker is still set, startWorker from onStartCommand
            // returns at once, so this check for QUEUED entries is what starts a worker for clips
            // enqueued after the loop ended. The summary names only the last finished title, and
            // any error replaces it with the error message.
            main.post(new Runnable() {
                public void run() {
                    synchronized (DownloadService.this) {
                        worker = null;
                        preparation = null;
                        runningId = null;
                        boolean queued = false;
                        for (DownloadQueue.Item item :
                              queue.snapshot()) {
                            if (DownloadQueue.QUEUED
                                 .equals(item.state))
                                queued = true;
                        }
                        if (queued && !stopping) {
                            startWorker();
                            return;
                        }
                        stopForeground(true);
                        if (finished != null ||
                              errors > 0)
                            notice("Загрузки Rube",
                             errors > 0 ?
                             "Есть ошибки загрузки · " +
                             "открой «Моё»" :
                             "Скачано: " + finished,
                             false);
                        stopSelf(lastStart);
                    }
                }
            });
        }
    }

/**
 * Drops an update that comes within 700 ms of the last one unless its text starts with the checked
 * prefix. Updates at 0, 300 and 800 ms after the first: 300 is dropped, and 800 is applied because
 * 800 - 0 >= 700.
 */
public void progress(String id, String title, String text) {
    long now = SystemClock.elapsedRealtime();
    if (now - lastProgress < 700 &&
          !text.startsWith("Подготовка")) return;
    lastProgress = now;
    queue.update(id, text);
    notice(title, text, true);
}

/**
 * From Honeycomb on, Notification.Builder is used through reflection. On O it first creates the
 * channel, on every call. Earlier versions use the old constructor with setLatestEventInfo.
 * Tapping opens MainActivity with the "downloads" extra, reusing an instance already on top.
 * FLAG_IMMUTABLE is added from M.
 */
public Notification notification(String title, String text,
        boolean ongoing)
      throws ClassNotFoundException,
      IllegalAccessException, InstantiationException,
      NoSuchMethodException,
      InvocationTargetException {
    Intent open = new Intent(this,
        MainActivity.class)
     .putExtra("downloads", true)
     .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
               Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent intent = PendingIntent.getActivity(this,
     NOTICE, open, PendingIntent.FLAG_UPDATE_CURRENT |
     (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
      PendingIntent.FLAG_IMMUTABLE : 0));
    // Ongoing notices show the download icon and cannot be swiped away; finished ones show the
    // done icon and cancel when tapped.
    int icon = ongoing ? android.R.drawable.stat_sys_download
                       : android.R.drawable.stat_sys_download_done;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        Class<?> builderClass =
         Class.forName("android.app.Notification$Builder");
        Object builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Class<?> channelClass =
             Class.forName("android.app.NotificationChannel");
            // Low importance, so the notification makes no sound. Creating an existing channel
            // again leaves it in place.
            Object channel = channelClass
             .getConstructor(String.class, CharSequence.class,
              int.class)
             .newInstance(CHANNEL, "Загрузки видео", NotificationManager.IMPORTANCE_LOW);
            Object manager = getSystemService(
             NOTIFICATION_SERVICE);
            manager.getClass()
             .getMethod("createNotificationChannel",
              channelClass)
             .invoke(manager, channel);
            builder = builderClass
             .getConstructor(Context.class, String.class)
             .newInstance(this, CHANNEL);
        } else {
            builder = builderClass
             .getConstructor(Context.class)
             .newInstance(this);
        }
        builderClass.getMethod("setSmallIcon", int.class)
         .invoke(builder, icon);
        builderClass.getMethod("setContentTitle",
         CharSequence.class).invoke(builder, title);
        builderClass.getMethod("setContentText",
         CharSequence.class).invoke(builder, text);
        builderClass.getMethod("setContentIntent",
         PendingIntent.class).invoke(builder, intent);
        builderClass.getMethod("setOngoing", boolean.class)
         .invoke(builder, ongoing);
        builderClass.getMethod("setAutoCancel", boolean.class)
         .invoke(builder, !ongoing);
        // Uses build from Jelly Bean on and getNotification before it.
        String build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
         ? "build" : "getNotification";
        return (Notification) builderClass
         .getMethod(build).invoke(builder);
    }
    Notification old = new Notification(icon, title,
     System.currentTimeMillis());
    old.setLatestEventInfo(this, title, text, intent);
    old.flags |= ongoing
     ? Notification.FLAG_ONGOING_EVENT
     : Notification.FLAG_AUTO_CANCEL;
    return old;
}

/**
 * Uses the same id as the foreground notification, so each call replaces its content. Any failure
 * is ignored.
 */
public void notice(String title, String text,
            boolean ongoing) {
    try {
        ((NotificationManager) getSystemService(
          NOTIFICATION_SERVICE))
         .notify(NOTICE,
          notification(title, text, ongoing));
    } catch (Exception ignored) {}
}

@Override public IBinder onBind(Intent intent) {
    return null;
}

@Override public void onDestroy() {
    // stopping ends the loop after the current clip and blocks new workers; the running
    // preparation is asked to cancel under the lock.
    stopping = true;
    synchronized (DownloadService.this) {
        if (preparation != null) preparation.cancel();
    }
    if (instance == this) instance = null;
    super.onDestroy();
}
}
