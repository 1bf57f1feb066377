/*
 * Robolectric tests of saving clips. The activity starts DownloadService by intent, and the test
 * hands each intent to a single ServiceController itself. It then waits until the queue entry
 * reaches its final state with no worker left. The tests cover a full save checked by an external
 * decoder and served back through MediaProvider, stopping and resuming with kept parts, a queue
 * file that cannot be saved, and refusal of live clips.
 */
package com.telredex.rutube;

import static com.telredex.rutube.AppTest.JAZZ;
import static com.telredex.rutube.AppTest.TOP;
import static com.telredex.rutube.AppTest.texts;
import static com.telredex.rutube.AppTest.view;
import static com.telredex.rutube.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Site;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Id of a clip marked live; tests feed it to every path that could save it.
     */
    static final String LIVE = "eccbc87e4b5ce2fe28308fd9f2a7baf3";
    /**
     * Built on the first delivery and reused, so later intents reach the same service instance and
     * its queue. starts supplies a rising start id for each command.
     */
    ServiceController<DownloadService> service;
    int starts;

    @Before
    public void site() throws Exception {
        Site.start();
    }

    @After
    public void stop() {
        // Clears the segment delay so later tests download at full speed; destroying the service
        // ends its worker.
        System.clearProperty("standin.segmentDelay");
        if (service != null) service.destroy();
    }

    /** The host's part: hands the intent that the app started on to the service. */
    void deliver(MainActivity activity) {
        // Robolectric records started services instead of running them; this takes the next
        // recorded intent, and the assertion fails if the app started none.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertNotNull(intent);
        if (service == null) service = Robolectric.buildService(DownloadService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++starts);
    }

    DownloadQueue.Item item(String id) {
        // Null when the service's queue has no entry for the id.
        return DownloadService.item(service.get(), id);
    }

    void finished(String id, String state) throws InterruptedException {
        // Requiring the worker to be gone as well stops the next step from racing a worker that is
        // still writing.
        waitFor(() -> item(id) != null && item(id).state.equals(state) && service.get().worker == null);
    }

    static Clip clip(String id, String title, boolean live) throws Exception {
        // Only the fields the download path reads: id, title and the live flag.
        return new Clip(new JSONObject().put("id", id).put("title", title).put("is_live", live));
    }

    @Test
    public void playerQueuesTheClipSavesItAndPlaysTheSavedCopy() throws Exception {
        MainActivity activity = AppTest.home();
        ((android.view.View) view(activity, "Спорт и игры: финал турнира").getParent()).performClick();
        // Opening a clip in the player also queues its download in the background, as this message
        // confirms.
        assertEquals("Загрузка в фоне · можно выйти из плеера", activity.message.getText().toString());
        deliver(activity);
        // The service runs in the foreground while a download is in progress.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        finished(TOP, DownloadQueue.DONE);
        assertEquals("Скачано · можно смотреть без интернета", item(TOP).status);
        File video = activity.store.video(TOP);
        assertTrue(activity.store.ready(TOP));
        // After a successful save the segments folder is removed, leaving only the committed
        // video.
        assertFalse(new File(activity.store.dir(TOP), "segments").exists());
        // Decodes the whole saved file with the ffmpeg command found on the PATH, discarding
        // output. Exit status 0 means it decoded without errors, so the test needs ffmpeg
        // installed.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-i", video.getPath(), "-f", "null", "-").inheritIO().start().waitFor());
        Notification notice = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(DownloadService.NOTICE);
        assertEquals("Скачано: Спорт и игры: финал турнира", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The open player notices the saved copy and plays it through the media provider.
        Uri address = Uri.parse("content://com.telredex.rutube.media/video/" + TOP);
        // Waits until the player's video address switches to the provider's address for TOP.
        waitFor(() -> address.toString().equals(shadowOf(activity.player).getVideoURIString()));
        // Firing the prepared listener makes the activity report the cached copy, with its size
        // computed by mb() from the file length.
        shadowOf(activity.player).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals("Видео в кэше · " + activity.mb(video.length()) + " МБ", activity.message.getText().toString());
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        // Reads the clip through the content resolver byte by byte and compares it with the file
        // on disk.
        try (InputStream input = activity.getContentResolver().openInputStream(address)) {
            for (int n; (n = input.read()) != -1; ) served.write(n);
        }
        assertArrayEquals(Files.readAllBytes(video.toPath()), served.toByteArray());
        assertEquals("video/mp4", activity.getContentResolver().getType(address));
        try {
            // An unsaved clip has no file, so MediaProvider throws FileNotFoundException.
            activity.getContentResolver().openInputStream(Uri.parse("content://com.telredex.rutube.media/video/" + JAZZ));
            fail("an unsaved clip was served");
        } catch (FileNotFoundException expected) {
        }

        // "Моё" lists it as saved; deleting the copy removes its folder and its entry.
        activity.onBackPressed();
        ((android.view.View) view(activity, "Моё").getParent()).performClick();
        // The saved-clips section reports the whole store's size, summed over every folder by
        // Store.size.
        assertEquals("В памяти: " + activity.mb(Store.size(activity.store.root)) + " МБ", activity.message.getText().toString());
        waitFor(() -> texts(activity).contains("2.1 млн просмотров · Сохранено"));
        activity.menu(activity.shown.get(0));
        // Item 5 is the cache delete; after confirming, idling the main looper runs the posted
        // work. The folder, the queue entry and the list row must then all be gone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, activity.store.entries().length);
        assertNull(item(TOP));
        assertTrue(activity.shown.isEmpty());
    }

    @Test
    public void aStoppedDownloadKeepsItsPartsAndResumes() throws Exception {
        // The segment delay keeps the download running long enough to stop it part-way; it is
        // cleared again before resuming.
        System.setProperty("standin.segmentDelay", "600");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("downloads", true)).setup().get();
        Clip clip = clip(JAZZ, "Музыка для работы: спокойный джаз", false);
        activity.download(clip);
        assertEquals("Добавлено в загрузки · раздел «Моё»", ShadowToast.getTextOfLatestToast());
        deliver(activity);
        File parts = new File(activity.store.dir(JAZZ), "segments");
        // The first part is named as Hls names index 0, so its presence means the download is
        // under way.
        waitFor(() -> new File(parts, "00000.ts").isFile());
        activity.menu(clip);
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // While a clip downloads, its menu's second action is stop.
        assertEquals("Остановить", menu.getItems()[1].toString());
        // Deleting is refused while the download runs.
        menu.clickOnItem(5);
        assertEquals("Сначала останови загрузку", ShadowToast.getTextOfLatestToast());
        // downloadAction on a running clip asks the service to stop; the intent still has to be
        // delivered by hand.
        activity.downloadAction(clip);
        deliver(activity);
        finished(JAZZ, DownloadQueue.STOPPED);
        assertEquals("Остановлено · можно продолжить", item(JAZZ).status);
        // Stopping keeps the fetched parts, so a later run can resume from them.
        assertTrue(activity.store.hasParts(JAZZ));
        waitFor(() -> texts(activity).contains("Остановлено · можно продолжить"));
        // Without its queue entry, the clip is still listed from the parts in its folder.
        DownloadService.forget(activity, JAZZ);
        // cached() rebuilds the list from disk, and hasParts makes the stopped clip appear even
        // with no queue entry.
        activity.cached();
        assertEquals(JAZZ, activity.shown.get(0).id);
        System.clearProperty("standin.segmentDelay");
        // Resuming skips every part already on disk, since Hls only fetches missing files.
        activity.downloadAction(clip);
        deliver(activity);
        finished(JAZZ, DownloadQueue.DONE);
        assertTrue(activity.store.ready(JAZZ));
        waitFor(() -> texts(activity).contains("Сохранено"));
    }

    @Test
    public void aDownloadWhoseStartCannotBeSavedFails() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("downloads", true)).setup().get();
        // Built here without an intent; deliver() then reuses this instance.
        service = Robolectric.buildService(DownloadService.class).create();
        // A folder in the queue file's place makes every save of the queue fail.
        assertTrue(new File(activity.getFilesDir(), "downloads.json").mkdir());
        activity.download(clip(JAZZ, "Музыка для работы: спокойный джаз", false));
        deliver(activity);
        finished(JAZZ, DownloadQueue.ERROR);
        // The queue save fails on the folder, so the entry ends in ERROR with the retry message.
        assertEquals("Загрузка прервана. Попробуй ещё раз", item(JAZZ).status);
    }

    @Test
    public void liveClipsAreRefused() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("downloads", true)).setup().get();
        Clip live = clip(LIVE, "Живой концерт из студии", true);
        // A live clip sent straight to the service is refused with a toast and gets no queue
        // entry.
        DownloadService.send(activity, "enqueue", live);
        deliver(activity);
        assertEquals("Прямой эфир нельзя сохранить. Выбери запись видео", ShadowToast.getTextOfLatestToast());
        assertNull(item(LIVE));
        ShadowToast.reset();
        // The activity refuses too; no intent is delivered, so the toast comes from the activity
        // itself.
        activity.download(live);
        assertEquals("Прямой эфир нельзя сохранить. Выбери запись видео", ShadowToast.getTextOfLatestToast());
        activity.open(live);
        // Opening a live clip shows a live-broadcast message and a button leading to the channel's
        // videos.
        assertTrue(activity.message.getText().toString().startsWith("Это прямой эфир."));
        view(activity, "Видео этого канала");
    }
}
