/*
 * Shows either the comments of one video or its author's profile with a paged list of videos,
 * chosen by the "comments" boolean extra and built around the JSON clip passed in the "clip"
 * extra. onCreate builds the views once and calls load, which runs loadComments or loadProfile on
 * a new thread; each of these fetches JSON through fetch and posts view-building work back to the
 * UI thread. The page field, the busy flag and the "more" button tie paging together: a click
 * bumps page only while no load is running. Images for avatars and thumbnails go through the
 * shared two-thread pool and a file cache keyed by a SHA-256 of the URL. onDestroy sets closed,
 * which every posted UI update checks before touching views.
 */
package com.telredex.rutube;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SocialActivity extends Activity {
	public interface Transport { String read(String path); }
	/**
	 * When set, fetch returns this transport's answer for the raw path and skips the network and
	 * the response cache entirely.
	 */
	static Transport testTransport;

	Net net;
	Clip clip;
	/**
	 * closed is set in onDestroy; busy is true from the start of load until its thread's finally
	 * block, and blocks page increments meanwhile.
	 */
	boolean comments, busy, closed;
	Emoji emoji;
	/**
	 * Shared by every image request; shutdownNow in onDestroy stops queued downloads, and later
	 * submissions are rejected and ignored inside image.
	 */
	ExecutorService pool = Executors.newFixedThreadPool(2);
	LinearLayout root, content;
	TextView status, more;
	ArrayList<Clip> videos = new ArrayList<Clip>();
	/**
	 * Page number sent with each request, starting at 1; only the "load more" click increments it,
	 * and a retry reloads the same page.
	 */
	int page = 1;

	public int dp(float size) {
		// Converts dp to pixels with rounding, e.g. 14 dp at density 2.625 is 36.75 + 0.5,
		// truncated to 37 px.
		return (int) (size * getResources().getDisplayMetrics().density + 0.5f);
	}

	public TextView label(String value, int size) {
		TextView view = new TextView(this);
		view.setText(emoji.render(value));
		view.setTextSize(size);
		view.setTextColor(0xffffffff);
		view.setPadding(dp(14), dp(8), dp(14), dp(8));
		return view;
	}

	public TextView action(String value, final Runnable run) {
		TextView view = label(value, 15);
		view.setMinHeight(dp(48));
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setSingleLine(true);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View sender) { run.run(); }
		});
		return view;
	}

	public void onCreate(Bundle state) {
		super.onCreate(state);
		try {
			emoji = Emoji.get(getAssets());
			net = new Net(getAssets().open("roots.pem"));
			// A missing or unparseable clip extra, or a missing asset, throws here and the catch
			// below closes the activity before any view is shown.
			clip = new Clip(new JSONObject(getIntent().getStringExtra("clip")));
			comments = getIntent().getBooleanExtra("comments", false);
			root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setBackgroundColor(0xff171b21);
			LinearLayout head = new LinearLayout(this);
			head.setGravity(Gravity.CENTER_VERTICAL);
			head.setBackgroundColor(0xff1c232b);
			FrameLayout back = new FrameLayout(this);
			back.addView(new Ui.Icon(this, "back", 0xffa0adbd), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
			back.setOnClickListener(new View.OnClickListener() { public void onClick(View sender) { finish(); } });
			head.addView(back, new LinearLayout.LayoutParams(dp(48), dp(52)));
			TextView title = label(comments ? "Комментарии" : "Профиль автора", 18);
			title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			root.addView(head);
			status = label("Загрузка…", 13);
			root.addView(status);
			ScrollView scroll = new ScrollView(this);
			content = new LinearLayout(this);
			content.setOrientation(LinearLayout.VERTICAL);
			scroll.addView(content);
			root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			more = action("Загрузить ещё", new Runnable() { public void run() { if (!busy) { page++; load(); } } });
			more.setGravity(Gravity.CENTER);
			more.setVisibility(View.GONE);
			root.addView(more);
			setContentView(root);
			load();
		} catch (Exception error) { finish(); }
	}

	public String fetch(String value) throws IOException, JSONException {
		if (testTransport != null) return testTransport.read(value);
		String address = value.startsWith("https://") ? value : "https://rutube.ru" + value;
		// One cache file per URL, named by the hex of String.hashCode, so two URLs with equal hash
		// codes share a file.
		File cache = new File(getFilesDir(), "social-" + Integer.toHexString(address.hashCode()) + ".json");
		try {
			String fresh = net.fork().read(address);
			// Parsing before writing means a non-JSON response throws and is never cached, so the
			// catch below serves the previous good copy instead.
			new JSONTokener(fresh).nextValue();
			Store.write(cache, fresh);
			return fresh;
		} catch (Exception error) {
			// Fall back to the last cached response when the request fails
			if (cache.isFile()) return Store.read(cache);
			throw error;
		}
	}

	public void load() {
		busy = true;
		more.setEnabled(false);
		new Thread(new Runnable() {
			public void run() {
				// Any failure in either loader lands here; the button turns into "retry", which
				// calls load without changing page, so the same page is requested again.
				try { if (comments) loadComments(); else loadProfile(); } catch (Exception error) {
					runOnUiThread(new Runnable() { public void run() {
						if (closed) return;
						status.setText("Не удалось загрузить " + (comments ? "комментарии" : "профиль") + ". Проверь соединение.");
						more.setText("Повторить");
						more.setVisibility(View.VISIBLE);
						more.setOnClickListener(new View.OnClickListener() { public void onClick(View sender) { load(); } });
					} });
				} finally {
					// Runs after success or failure, so the button is re-enabled and further
					// clicks are accepted in either case.
					busy = false;
					runOnUiThread(new Runnable() { public void run() { more.setEnabled(true); } });
				}
			}
		}).start();
	}

	public void resolveAuthor() throws IOException, JSONException {
		// Skips the extra request when the clip already names its channel; otherwise the video's
		// own record supplies the four author fields.
		if (clip.channelId.length() > 0) return;
		Clip fresh = new Clip(new JSONObject(fetch("/api/video/" + clip.id + "/?format=json")));
		clip.channelId = fresh.channelId;
		clip.author = fresh.author;
		clip.avatar = fresh.avatar;
		clip.subscribers = fresh.subscribers;
	}

	public void loadProfile() throws IOException, JSONException {
		resolveAuthor();
		// A channel id that is not 1 to 20 digits makes the whole load fail and shows the retry
		// state.
		if (!clip.channelId.matches("[0-9]{1,20}")) throw new IOException("Нет профиля");
		if (page == 1) {
			JSONObject loaded = null;
			// Only the first page draws the header; a failed profile request is swallowed so the
			// header falls back to the clip's own author data.
			try {
				JSONObject payload = new JSONObject(fetch("/api/profile/user/" + clip.channelId + "/?format=json"));
				loaded = payload.optJSONObject("results");
				if (loaded == null) loaded = payload;
			} catch (Exception ignored) {}
			final JSONObject profile = loaded;
			// This is posted before the video cards below, and profileHeader clears content, so
			// the header always lands above the first page of cards.
			runOnUiThread(new Runnable() { public void run() { if (!closed) profileHeader(profile); } });
		}
		// The local name page shadows the field here, so the field is read as this.page for the
		// request.
		final JSONObject page = new JSONObject(fetch("/api/video/person/" + clip.channelId + "/?page=" + this.page + "&format=json"));
		final ArrayList<Clip> loaded = Clip.parse(page.toString());
		runOnUiThread(new Runnable() { public void run() {
			if (closed) return;
			for (Clip item : loaded) {
				boolean duplicate = false;
				// Cards already shown are skipped by id, so overlapping pages never add the same
				// video twice.
				for (Clip old : videos) if (old.id.equals(item.id)) duplicate = true;
				if (!duplicate) {
					videos.add(item);
					videoCard(item);
				}
			}
			status.setText(videos.isEmpty() ? "На канале нет доступных видео" : "Видео автора");
			// The button stays visible only if this page returned at least one video and the
			// response signals a next page.
			pagination(page, !loaded.isEmpty());
		} });
	}

	public void profileHeader(JSONObject profile) {
		content.removeAllViews();
		String name = clip.author;
		String avatar = clip.avatar;
		long subscribers = clip.subscribers;
		if (profile != null) {
			// Each lookup falls back to the next key and finally to the clip's value, e.g. no
			// "name" but "username" present uses the username.
			name = profile.optString("name", profile.optString("username", name));
			avatar = profile.optString("avatar_url", profile.optString("avatar", avatar));
			subscribers = subscribers(profile, subscribers);
		}
		ImageView picture = new Ui.Avatar(this);
		picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(80), dp(80));
		layout.setMargins(dp(14), dp(8), 0, 0);
		content.addView(picture, layout);
		image(this, net, pool, avatar, picture);
		content.addView(label(name, 22));
		String count = subscribers < 0
			? "Число подписчиков недоступно"
			: String.format(Locale.US, "%,d", subscribers).replace(',', ' ') + " подписчиков";
		content.addView(label(count, 14));
		if (profile != null) {
			String about = profile.optString("description", "");
			if (about.length() > 0) content.addView(label(about, 14));
		}
	}

	public static long subscribers(JSONObject item, long fallback) {
		String[] names = {"subscribers_count", "subscriber_count", "subscribers", "followers_count"};
		// Keys are tried in order; a number is taken as is, and a string that does not parse moves
		// on to the next key.
		for (String name : names) {
			Object value = item.opt(name);
			if (value instanceof Number) return ((Number) value).longValue();
			if (value instanceof String) {
				try { return Long.parseLong((String) value); } catch (Exception ignored) {}
			}
		}
		// With none of the keys at this level, the search repeats inside "stats", or "counters" if
		// that is absent, e.g. {"stats":{"followers_count":"42"}} yields 42.
		JSONObject statistics = item.optJSONObject("stats");
		if (statistics == null) statistics = item.optJSONObject("counters");
		return statistics != null ? subscribers(statistics, fallback) : fallback;
	}

	public void videoCard(final Clip item) {
		final LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		final ImageView picture = new ImageView(this);
		picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Thumbnail height is a 16:9 share of the screen width, e.g. 1080 px wide gives 607 px.
		card.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().widthPixels * 9 / 16));
		image(this, net, pool, item.thumb, picture);
		card.addView(label(item.title, 16));
		content.addView(card);
		card.setOnClickListener(new View.OnClickListener() { public void onClick(View sender) {
			try {
				Intent intent = new Intent(SocialActivity.this, MainActivity.class);
				// Opening a video hands the clip back as its JSON form, the same extra name this
				// activity reads.
				intent.putExtra("clip", item.json().toString());
				startActivity(intent);
			} catch (Exception ignored) {}
		} });
	}

	public static JSONArray items(Object source) {
		if (source instanceof JSONArray) return (JSONArray) source;
		// A bare array is used directly; an object is searched by the four keys in order and
		// nested objects are searched recursively, e.g. {"data":{"results":[…]}} returns the inner
		// array.
		if (!(source instanceof JSONObject)) return null;
		JSONObject map = (JSONObject) source;
		String[] names = {"results", "comments", "items", "data"};
		for (String name : names) {
			Object value = map.opt(name);
			if (value instanceof JSONArray) return (JSONArray) value;
			if (value instanceof JSONObject) {
				JSONArray nested = items(value);
				if (nested != null) return nested;
			}
		}
		return null;
	}

	public void loadComments() throws IOException, JSONException {
		String payload = fetch("/api/v2/comments/?video_id=" + clip.id + "&page=" + page + "&format=json");
		Object top = new JSONTokener(payload).nextValue();
		JSONArray values = items(top);
		// The second endpoint is tried only when the first response holds no recognisable array.
		if (values == null) {
			payload = fetch("/api/v2/comments/video/" + clip.id + "/?page=" + page + "&format=json");
			top = new JSONTokener(payload).nextValue();
			values = items(top);
		}
		if (values == null) throw new IOException("Комментарии недоступны");
		// A top-level array carries no paging data, so an empty object stands in and pagination
		// then hides the button.
		final JSONObject paging = top instanceof JSONObject ? (JSONObject) top : new JSONObject();
		final JSONArray rows = values;
		runOnUiThread(new Runnable() { public void run() {
			if (closed) return;
			// The first page replaces whatever is shown, including the placeholder before loading;
			// later pages append.
			if (page == 1) content.removeAllViews();
			for (int index = 0; index < rows.length(); index++) {
				JSONObject comment = rows.optJSONObject(index);
				if (comment != null) comment(comment, false);
			}
			status.setText(rows.length() == 0 && page == 1 ? "Комментарии отсутствуют или отключены" : "Комментарии к видео");
			pagination(paging, rows.length() > 0);
		} });
	}

	public void pagination(JSONObject values, boolean visible) {
		more.setText("Загрузить ещё");
		// Restores the normal label and paging click after a failed load switched the button to
		// retry.
		more.setOnClickListener(new View.OnClickListener() { public void onClick(View sender) { if (!busy) { page++; load(); } } });
		boolean next = values.optBoolean("has_next", false);
		String link = values.optString("next", "");
		// A non-empty "next" link also counts as a further page, except the literal text "null".
		if (link.length() > 0 && !link.equals("null")) next = true;
		more.setVisibility(next && visible ? View.VISIBLE : View.GONE);
	}

	public void comment(JSONObject values, boolean answer) {
		JSONObject author = values.optJSONObject("author");
		if (author == null) author = values.optJSONObject("user");
		if (author == null) author = new JSONObject();
		// The displayed name falls back from "name" to "username" to a top-level "user_name" and
		// finally to a fixed placeholder.
		String name = author.optString("name", author.optString("username", values.optString("user_name", "Автор")));
		String avatar = author.optString("avatar_url", author.optString("avatar", ""));
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setPadding(answer ? dp(32) : 0, dp(4), 0, dp(12));
		LinearLayout head = new LinearLayout(this);
		head.setPadding(dp(14), 0, dp(14), 0);
		ImageView picture = new Ui.Avatar(this);
		picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
		head.addView(picture, new LinearLayout.LayoutParams(dp(32), dp(32)));
		image(this, net, pool, avatar, picture);
		head.addView(label((answer ? "Ответ · " : "") + name, 14), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		card.addView(head);
		String text = values.optString("text", values.optString("content", values.optString("comment", values.optString("message", ""))));
		// Text holding markup is converted from HTML so tags are stripped before display.
		if (text.indexOf('<') >= 0) text = Html.fromHtml(text).toString();
		card.addView(label(text, 16));
		String time = values.optString("created_ts", values.optString("created_at", ""));
		if (time.length() > 0) {
			// Date and time parts of an ISO-style timestamp are joined with a space instead of
			// "T".
			TextView date = label(time.replace('T', ' '), 11);
			date.setTextColor(0xff9a9da8);
			card.addView(date);
		}
		View line = new View(this);
		line.setBackgroundColor(0xff292a30);
		card.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
		content.addView(card);
		// Replies are drawn only for top-level comments and are indented 32 dp, so nesting stops
		// at one level and at most 30 replies per comment.
		if (!answer) {
			JSONArray replies = values.optJSONArray("replies");
			if (replies == null) replies = values.optJSONArray("children");
			if (replies != null) for (int index = 0; index < replies.length() && index < 30; index++) {
				JSONObject reply = replies.optJSONObject(index);
				if (reply != null) comment(reply, true);
			}
		}
	}

	public static void image(final Context context, final Net net, final ExecutorService pool, final String link, final ImageView target) {
		if (link == null || link.length() == 0) return;
		String address = link.startsWith("//") ? "https:" + link : link;
		if (address.startsWith("http://")) address = "https://" + address.substring(7);
		if (!address.startsWith("https://")) return;
		final String secure = address;
		// The tag records which URL this view now wants, so a slower earlier download cannot
		// overwrite a newer image.
		target.setTag(secure);
		final File file = new File(context.getFilesDir(), "social-image-" + digest(secure) + ".jpg");
		// A cached image is decoded on the calling thread without a network request.
		if (file.exists()) {
			Bitmap bitmap = decode(file);
			if (bitmap != null) target.setImageBitmap(bitmap);
			return;
		}
		try {
			pool.submit(new Runnable() { public void run() {
				File temporary = null;
				try {
					temporary = File.createTempFile("picture-", ".tmp", context.getCacheDir());
					// Downloads are capped at 3 × 1024 × 1024 = 3,145,728 bytes.
					net.fork().download(secure, temporary, 3L * 1024 * 1024, null);
					final Bitmap bitmap = decode(temporary);
					if (bitmap == null) return;
					// The cache stores the downsampled bitmap re-encoded as JPEG, so later loads
					// decode a small file. It is written over the temporary file and renamed into
					// place only when complete, so an interrupted write never leaves a partial cache.
					boolean stored;
					FileOutputStream output = new FileOutputStream(temporary);
					try { stored = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output); } finally { output.close(); }
					if (stored) temporary.renameTo(file);
					// Only apply the bitmap if the view still shows the same image
					((Activity) context).runOnUiThread(new Runnable() { public void run() {
						if (secure.equals(target.getTag()) && !((Activity) context).isFinishing()) target.setImageBitmap(bitmap);
					} });
				} catch (Exception ignored) {
				} finally {
					// The temporary file is removed on failure and early return; once renamed into the cache,
					// nothing is left to remove.
					if (temporary != null) temporary.delete();
				}
			} });
		} catch (RejectedExecutionException ignored) {}
	}

	public static String digest(String value) {
		try {
			// SHA-256 gives 32 bytes, written as 64 lowercase hex characters; the mask keeps
			// negative bytes from sign-extending.
			byte[] data = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
			StringBuilder out = new StringBuilder();
			for (byte item : data) out.append(String.format(Locale.US, "%02x", item & 255));
			return out.toString();
		} catch (Exception ignored) { return Integer.toHexString(value.hashCode()); }
	}

	public static Bitmap decode(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// The first pass reads only the image size, leaving outWidth and outHeight set without
		// allocating pixels.
		BitmapFactory.decodeFile(file.getPath(), bounds);
		bounds.inSampleSize = 1;
		// Downsample until the image fits the maximum size
		int maximumWidth = 320, maximumHeight = 480;
		// For a 1280×720 image the factor goes 1, 2, 4 and stops at 4, giving 320×180; the decoder
		// uses power-of-two factors.
		while (bounds.outWidth / bounds.inSampleSize > maximumWidth ||
			bounds.outHeight / bounds.inSampleSize > maximumHeight) bounds.inSampleSize *= 2;
		bounds.inJustDecodeBounds = false;
		// RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
		bounds.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(file.getPath(), bounds);
	}

	public void onDestroy() {
		// Set before the pool stops so callbacks already posted to the UI thread see it and leave
		// the views alone.
		closed = true;
		pool.shutdownNow();
		super.onDestroy();
	}
}
