/*
 * Fetches a clip's play options, has Hls.download write the chosen stream into joined.ts, then
 * runs a bundled ffmpeg binary to produce prepared.mp4 and hands it to store.commit. prepare runs
 * these steps in order and calls check between them, so a cancel from another thread makes the
 * next check throw. The two connections and the process sit in volatile fields so that cancel can
 * close them while they are in use. prepare's finally block closes and clears them and deletes
 * both working files whether it succeeded or failed.
 */
package com.telredex.rutube;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

class VideoPreparation {
  public interface Update {
    void status(String value);
  }

  /**
   * Written by cancel on one thread and read by prepare on another, hence volatile.
   */
  private volatile boolean canceled;
  private volatile Net connection;
  private volatile Net segmentConnection;
  private volatile Process process;

  /**
   * The flag is set first, and each field is read once into a local because prepare's finally may
   * null it concurrently.
   */
  public void cancel() {
    canceled = true;
    Net network = connection;
    if (network != null) network.cancel();
    network = segmentConnection;
    if (network != null) network.cancel();
    Process command = process;
    if (command != null) command.destroy();
  }

  public void check() throws IOException {
    if (canceled) throw new IOException("Загрузка остановлена");
  }

  public void prepare(Context context, Store store, Clip clip, final Update update) throws Exception {
    check();
    // A clip that is already prepared returns before any network work.
    if (store.ready(clip.id)) return;
    File directory = store.dir(clip.id);
    File joined = new File(directory, "joined.ts");
    File prepared = new File(directory, "prepared.mp4");
    try {
      InputStream certificates = context.getAssets().open("roots.pem");
      Net network = new Net(certificates);
      connection = network;
      check();
      String json = network.read("https://rutube.ru/api/play/options/" + clip.id + "/?format=json");
      String stream = Playback.stream(new JSONObject(json), clip.live);
      Store.write(new File(directory, "info.json"), clip.json().toString());
      Net segments = network.fork();
      segmentConnection = segments;
      check();
      Hls.download(network, segments, stream, joined, new Hls.Update() {
        @Override
        public void status(String value) {
          // Checking inside the progress callback stops a long download at its next status report
          // instead of after it finishes.
          if (canceled) throw new RuntimeException("Загрузка остановлена");
          update.status(value);
        }
      });
      check();
      update.status("Подготовка видео…");
      File ffmpeg = executable(context);
      List<String> command = new ArrayList<String>(Arrays.asList(ffmpeg.getPath(), "-y", "-i", joined.getPath()));
      // Old devices get a downscaled MPEG-4 re-encode; newer ones just remux the stream.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
        // Caps width at 320 and rounds it down to an even value, e.g. iw 241 gives 240; -2 keeps
        // the aspect ratio with an even height. The backslash escapes the comma inside the filter
        // expression.
        Collections.addAll(command, "-vf", "scale=min(320\\,trunc(iw/2)*2):-2:flags=fast_bilinear", "-c:v", "mpeg4", "-q:v", "5", "-c:a", "aac", "-b:a", "64k");
      } else {
        Collections.addAll(command, "-c", "copy");
      }
      Collections.addAll(command, "-movflags", "+faststart", prepared.getPath());
      // Merging stderr into stdout lets one loop drain all output, so ffmpeg cannot stall on a
      // full pipe.
      process = new ProcessBuilder(command).redirectErrorStream(true).start();
      check();
      InputStream log = process.getInputStream();
      try {
        byte[] buffer = new byte[4096];
        while (log.read(buffer) != -1) {
          check();
        }
      } finally {
        log.close();
      }
      // Called only after the output reaches end of stream, so it returns once ffmpeg exits.
      int code = process.waitFor();
      check();
      if (code != 0) throw new IOException("Не удалось подготовить этот формат");
      store.commit(clip.id, prepared);
      Store.delete(new File(directory, "segments"));
    } finally {
      Net network = connection;
      if (network != null) network.cancel();
      network = segmentConnection;
      if (network != null) network.cancel();
      Process command = process;
      if (command != null) command.destroy();
      connection = null;
      segmentConnection = null;
      process = null;
      joined.delete();
      prepared.delete();
    }
  }

  /**
   * Synchronized so concurrent callers do not write the same temporary file; copying to ffmpeg.tmp
   * and renaming means a partial copy is never found as installed.
   */
  public static synchronized File executable(Context context) throws IOException {
    File installed = new File(context.getFilesDir(), "ffmpeg");
    if (installed.exists()) return installed;
    File temporary = new File(context.getFilesDir(), "ffmpeg.tmp");
    InputStream input = context.getAssets().open("ffmpeg-arm");
    FileOutputStream output = new FileOutputStream(temporary);
    try {
      byte[] buffer = new byte[32768];
      int count;
      while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
    } finally {
      input.close();
      output.close();
    }
    // setExecutable(true, false) grants execute permission to all users, not just the owner.
    if (!temporary.setExecutable(true, false) || !temporary.renameTo(installed)) throw new IOException("Не удалось запустить обработку видео");
    return installed;
  }
}
