/*
 * Robolectric tests of the browsing screens: the home feed and its topic shelves, the catalogue
 * dialog, search and link handling, the feed report, the clip menu, and the author profile and
 * comment screens. Every test reads from Site, started before each test, and the helpers find
 * widgets by their shown text rather than by id. Loading runs on background threads, so tests call
 * waitFor, which keeps advancing the main looper until the UI reaches the expected state.
 */
package com.telredex.rutube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Site;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Clip ids that Site serves; all are 32 hex digits, the only form Store and the download queue
     * accept. DownloadTest imports them.
     */
    static final String TOP = "1679091c5a880faf6fb5e6087eb1b2dc", SPACE = "45c48cce2e2d7fbdea1afc51c7c6ad26",
        JAZZ = "c4ca4238a0b923820dcc509a6f75849b";

    @Before
    public void site() throws Exception {
        // Runs before every test, so each one starts with Site serving its pages.
        Site.start();
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms of real time, giving background loaders time to run. Each pass
        // advances the paused main looper's clock by 100 ms, so delayed UI tasks posted by the app
        // also run. After 90 s of real time the test fails instead of hanging.
        for (long end = System.currentTimeMillis() + 90_000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static ArrayList<String> texts(View view, ArrayList<String> out) {
        // isShown is false when any ancestor is hidden, so only visible text is collected. Labels
        // of buttons count too, since they are TextViews. Results are appended in depth-first
        // order to out, which is returned for chaining.
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static ArrayList<String> texts(android.app.Activity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<String>());
    }

    static TextView view(View root, String text) {
        // Depth-first search for the first shown TextView whose whole text equals the given text;
        // it returns null when none does.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = view(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static TextView view(android.app.Activity activity, String text) {
        TextView found = view(activity.getWindow().getDecorView(), text);
        // On failure, the message lists every shown text, which tells whether the screen or the
        // label was wrong.
        assertNotNull(text + " in " + texts(activity), found);
        return found;
    }

    static void loaded(MainActivity activity) throws InterruptedException {
        // The screen counts as loaded once the message is hidden or shows the empty-result notice,
        // which starts with this prefix. An empty search therefore ends the wait too.
        waitFor(() -> activity.message.getVisibility() == View.GONE || activity.message.getText().toString().startsWith("По этому"));
    }

    static MainActivity home() throws InterruptedException {
        // setup() runs the activity through create, start and resume, so the first feed request is
        // already running when loaded() waits.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        loaded(activity);
        return activity;
    }

    static boolean holds(Clip clip, String word) {
        // Matching uses Locale.ROOT lower case on title and author together, so lowercase word
        // stems such as the topic names match either field.
        return (clip.title + " " + clip.author).toLowerCase(Locale.ROOT).contains(word);
    }

    @Test
    public void homeFeedShowsShelvesCoversAndTopics() throws Exception {
        MainActivity activity = home();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.header.getChildAt(0) instanceof Ui.Logo);
        assertTrue(texts(activity).containsAll(java.util.Arrays.asList("Главная", "Каталог", "Поиск", "Моё", "Для вас")));
        // The home feed's first shelf holds 12 clips, led by TOP and ordered by views from most to
        // fewest, as the loop checks.
        assertEquals(TOP, activity.shown.get(0).id);
        assertEquals(12, activity.shown.size());
        for (int i = 1; i < activity.shown.size(); i++) assertTrue(activity.shown.get(i - 1).views >= activity.shown.get(i).views);
        TextView first = view(activity, "Спорт и игры: финал турнира");
        assertTrue(texts(activity).containsAll(java.util.Arrays.asList("1:30:00", "Игровой клуб", "2.1 млн просмотров")));
        // Relies on the card layout: the title's parent's first child is a group whose first child
        // is the cover image. Loading the cover also caches it as thumb-<id>.jpg in the files
        // folder.
        ImageView cover = (ImageView) ((ViewGroup) ((ViewGroup) first.getParent()).getChildAt(0)).getChildAt(0);
        waitFor(() -> cover.getDrawable() != null);
        assertTrue(new File(activity.getFilesDir(), "thumb-" + TOP + ".jpg").isFile());
        // A topic button filters the feed; for this topic Site's data yields three matching clips.
        view(activity, "Музыка").performClick();
        loaded(activity);
        assertEquals(3, activity.shown.size());
        for (Clip clip : activity.shown) assertTrue(clip.title, holds(clip, "музык"));
        // The emoji in a title is drawn from emoji/1F3B5.png.
        Spanned title = (Spanned) activity.text("Музыка 80-х: лучшие хиты 🎵", 14, -1).getText();
        assertEquals(1, title.getSpans(0, title.length(), Emoji.Picture.class).length);
    }

    @Test
    public void catalogueOpensTheTopicInSearch() throws Exception {
        // The clickable element is the row holding the label, not the label itself. Item 2 of the
        // catalogue dialog switches to the search section with that topic as the query.
        MainActivity activity = home();
        ((View) view(activity, "Каталог").getParent()).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        assertEquals("Поиск", activity.section);
        assertEquals("Наука", activity.search.getText().toString());
        loaded(activity);
        assertEquals(5, activity.shown.size());
        for (Clip clip : activity.shown) assertTrue(clip.title, holds(clip, "наук"));
    }

    @Test
    public void searchListsResultsKeepsThemAndOpensLinks() throws Exception {
        MainActivity activity = home();
        // An empty search section shows a prompt until a query is sent through the keyboard's
        // search action.
        activity.home("Поиск");
        assertEquals("Ищи видео или вставь ссылку", activity.message.getText().toString());
        activity.search.setText("игры");
        activity.search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        loaded(activity);
        assertEquals(3, activity.shown.size());
        for (Clip clip : activity.shown) assertTrue(clip.title, holds(clip, "игр"));
        // Leaving search and coming back keeps the last results and labels them, without a new
        // request.
        activity.home("Главная");
        activity.home("Поиск");
        assertEquals("Последние результаты", activity.message.getText().toString());
        assertEquals(3, activity.shown.size());
        // job counts started loads, so an unchanged value proves a blank query started nothing.
        int job = activity.job;
        activity.search.setText("   ");
        activity.submit();
        assertEquals(job, activity.job);
        activity.search.setText("нет такого");
        activity.submit();
        waitFor(() -> activity.message.getText().toString().equals("По этому запросу нет доступных видео"));
        assertTrue(activity.shown.isEmpty());
        // Text containing a video link opens that clip in the player instead of searching;
        // surrounding words and the t parameter do not disturb the id. Back closes the player and
        // stays in search.
        activity.search.setText("смотри https://rutube.ru/video/" + JAZZ + "/?t=5");
        activity.submit();
        assertEquals(JAZZ, activity.playing.id);
        activity.onBackPressed();
        assertNull(activity.player);
        assertEquals("Поиск", activity.section);
    }

    @Test
    public void feedReportIsCopiedOnceAFeedLoaded() throws Exception {
        // The downloads extra opens the section of saved clips, so no feed has been loaded yet. At
        // that point a long press on the logo only shows a toast.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("downloads", true)).setup().get();
        assertEquals("Моё", activity.section);
        activity.header.getChildAt(0).performLongClick();
        assertEquals("Сначала обнови ленту", ShadowToast.getTextOfLatestToast());
        activity.home("Главная");
        loaded(activity);
        // After a feed loads, a report file is written. A long press then copies it to the
        // clipboard: a header line, then counts of two requests and 12 videos.
        waitFor(() -> new File(activity.getFilesDir(), "feed-report.txt").isFile());
        activity.header.getChildAt(0).performLongClick();
        String report = ((ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString();
        assertTrue(report, report.startsWith("Rube 0.10\n") && report.contains("requests=2, videos=12"));
    }

    @Test
    public void clipMenuOffersActionsAndSharesTheLink() throws Exception {
        MainActivity activity = home();
        ((View) view(activity, "Спорт и игры: финал турнира").getParent()).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Menu order matters: the tests pick actions by index, with 4 to share and 5 to delete the
        // cache.
        assertEquals("[Смотреть, Скачать, Профиль автора, Комментарии, Поделиться ссылкой, Удалить кэш видео]",
            java.util.Arrays.toString(menu.getItems()));
        menu.clickOnItem(4);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a system chooser wrapping an intent whose text is the clip's
        // canonical link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://rutube.ru/video/" + TOP + "/", share.getStringExtra(Intent.EXTRA_TEXT));
        // Tapping the author's name opens SocialActivity for the profile, so the comments flag is
        // false.
        view(activity, "Игровой клуб").performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(SocialActivity.class.getName(), profile.getComponent().getClassName());
        assertFalse(profile.getBooleanExtra("comments", true));
    }

    static SocialActivity social(String id, boolean comments) throws Exception {
        // The clip extra carries only id and title, the least the screen is given here. The
        // assertion checks that the screen accepted the intent rather than finishing at once.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialActivity.class)
            .putExtra("clip", new JSONObject().put("id", id).put("title", "Видео").toString()).putExtra("comments", comments);
        SocialActivity activity = Robolectric.buildActivity(SocialActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        return activity;
    }

    @Test
    public void authorProfileLoadsPagesAndOpensVideos() throws Exception {
        SocialActivity activity = social(SPACE, false);
        // The first profile page brings three videos and shows the more button. The second brings
        // the total to five and hides the button, since no pages remain.
        waitFor(() -> activity.status.getText().toString().equals("Видео автора"));
        assertTrue(texts(activity).containsAll(java.util.Arrays.asList("Наука рядом", "1 234 567 подписчиков", "Наука простыми словами.")));
        assertEquals(3, activity.videos.size());
        assertEquals(View.VISIBLE, activity.more.getVisibility());
        activity.more.performClick();
        waitFor(() -> activity.videos.size() == 5 && activity.more.getVisibility() == View.GONE);
        // Offline, a fresh screen shows the last good copy of each page.
        activity.net = new Net(new java.io.FileInputStream("src/main/assets/roots.pem"));
        // Resetting page and clearing the list makes load() start from the first page again.
        activity.page = 1;
        activity.videos.clear();
        activity.status.setText("");
        activity.load();
        waitFor(() -> activity.status.getText().toString().equals("Видео автора"));
        // Both kept pages came back, so the button offers more rather than a retry.
        assertEquals("Загрузить ещё", activity.more.getText().toString());
        ((View) view(activity, "Наука о звуке: как устроена музыка").getParent()).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals("c9f0f895fb98ab9159f51fd0297e236d", new JSONObject(player.getStringExtra("clip")).getString("id"));
        SocialActivity missing = social("00000000000000000000000000000000", false);
        // A profile that cannot be loaded relabels the more button as a retry and shows the
        // connection error in the status.
        waitFor(() -> missing.more.getText().toString().equals("Повторить"));
        assertEquals("Не удалось загрузить профиль. Проверь соединение.", missing.status.getText().toString());
    }

    @Test
    public void commentsShowRepliesPagesAndTheSecondEndpoint() throws Exception {
        SocialActivity activity = social(TOP, true);
        // The first comment page shows top-level comments with their replies labelled "Ответ ·
        // <author>". A later commenter appears only after the more button loads the next page.
        waitFor(() -> activity.status.getText().toString().equals("Комментарии к видео"));
        ArrayList<String> shown = texts(activity);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Анна", "Ответ · Игровой клуб", "Лучший матч сезона", "Ответ · Олег")));
        assertFalse(shown.contains("Иван"));
        activity.more.performClick();
        waitFor(() -> texts(activity).contains("Иван") && activity.more.getVisibility() == View.GONE);
        // SPACE's comments come from the second endpoint named in the test; its reply label proves
        // they were read. JAZZ has none, which gives the empty-comments status.
        SocialActivity moved = social(SPACE, true);
        waitFor(() -> texts(moved).contains("Ответ · Наука рядом"));
        SocialActivity none = social(JAZZ, true);
        waitFor(() -> none.status.getText().toString().equals("Комментарии отсутствуют или отключены"));
    }
}
