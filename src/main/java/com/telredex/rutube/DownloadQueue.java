/*
 * Keeps an ordered list of download entries keyed by clip id and saves it to downloads.json, each
 * entry holding a state and a status line for the user. The constructor loads the saved list and
 * can turn entries left ACTIVE back into QUEUED ones. enqueue adds work, next hands the oldest
 * queued entry to a worker, update and finish change the running entry, and remove deletes one
 * that is no longer pending. enqueue, next, finish and remove rewrite the whole file through save,
 * while update changes memory only. Callers get copies from next and snapshot rather than the live
 * entries.
 */
package com.telredex.rutube;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadQueue {
/**
 * QUEUED and ACTIVE count as pending. The other three are end states, set by finish, or by next
 * when saving fails.
 */
public static final String QUEUED = "queued",
 ACTIVE = "active",
 STOPPED = "stopped",
 DONE = "done",
 ERROR = "error";

/**
 * Fields are public and mutable, so the queue hands out copies made by copy, which share the same
 * Clip object.
 */
public static class Item {
    public Clip clip;
    public String state, status;

    public Item(Clip clip, String state, String status) {
        this.clip = clip;
        this.state = state;
        this.status = status;
    }

    /**
     * Pending entries cannot be removed or enqueued again, and they count toward the limit of 32.
     */
    public boolean pending() {
        return QUEUED.equals(state) || ACTIVE.equals(state);
    }

    public JSONObject json() throws JSONException {
        return new JSONObject()
         .put("clip", clip.json())
         .put("state", state)
         .put("status", status);
    }
}

private final File file;
/**
 * Map order is queue order: next takes the earliest QUEUED entry, and pruning in enqueue drops the
 * oldest finished entries first.
 */
private final LinkedHashMap<String, Item> items =
 new LinkedHashMap<>();

/**
 * With no file the queue starts empty. Rows whose clip id is not 32 hex digits are skipped, and a
 * missing state reads as ERROR. With resume false, entries saved as ACTIVE stay ACTIVE. With
 * resume true they become QUEUED, and the file is rewritten once, after the loop, only if any
 * entry changed.
 */
public DownloadQueue(File dir, boolean resume)
      throws IOException, JSONException {
    file = new File(dir, "downloads.json");
    if (!file.exists()) return;
    JSONArray list = new JSONArray(Store.read(file));
    boolean changed = false;
    for (int i = 0; i < list.length(); i += 1) {
        JSONObject row = list.getJSONObject(i);
        Clip clip = new Clip(row.getJSONObject("clip"));
        if (!clip.id.matches("[a-fA-F0-9]{32}")) continue;
        String state = row.optString("state", ERROR);
        String status = row.optString("status", "");
        if (resume && ACTIVE.equals(state)) {
            state = QUEUED;
            status = "Продолжение загрузки…";
            changed = true;
        }
        items.put(clip.id, new Item(clip, state, status));
    }
    if (changed) save();
}

/**
 * Returns false, changing nothing, when the id is already pending. Otherwise it refuses a 33rd
 * pending entry. At 100 stored entries it removes finished ones from the oldest end until fewer
 * than 100 remain. Since at most 32 are pending, at least 68 can go: with 100 entries, 5 of them
 * pending, one removal brings the size to 99.
 */
public synchronized boolean enqueue(Clip clip)
      throws IOException, JSONException {
    if (!clip.id.matches("[a-fA-F0-9]{32}"))
        throw new IOException("Неверный код видео");
    Item old = items.get(clip.id);
    if (old != null && old.pending()) return false;
    int active = 0;
    for (Item item : items.values()) {
        if (item.pending()) active += 1;
    }
    if (active >= 32)
        throw new IOException("В очереди уже 32 видео");
    if (items.size() >= 100) {
        for (Iterator<Item> it =
               items.values().iterator();
             it.hasNext() && items.size() >= 100;) {
            if (!it.next().pending()) it.remove();
        }
    }
    // put on an id still in the map keeps that id's old position, so a finished clip enqueued
    // again keeps its old place in the order.
    items.put(clip.id,
     new Item(clip, QUEUED, "В очереди"));
    save();
    return true;
}

public synchronized Item next()
      throws IOException, JSONException {
    for (Item item : items.values()) {
        if (QUEUED.equals(item.state)) {
            item.state = ACTIVE;
            item.status = "Подключение…";
            try {
                save();
            } catch (IOException ex) {
                // The worker never runs an item whose start could not be saved, so it fails here
                // instead of staying active with no worker.
                item.state = ERROR;
                item.status = "Загрузка прервана. Попробуй ещё раз";
                throw ex;
            }
            return copy(item);
        }
    }
    return null;
}

public synchronized boolean pending(String id) {
    Item item = items.get(id);
    return item != null && item.pending();
}

/**
 * The change is not saved, so frequent progress text never rewrites the file. It is ignored unless
 * the entry is ACTIVE, so a late callback cannot overwrite a stopped or finished status.
 */
public synchronized void update(String id, String status) {
    Item item = items.get(id);
    if (item != null && ACTIVE.equals(item.state))
        item.status = status;
}

/**
 * Unknown or already finished ids are ignored, so whichever of cancel or the worker's result comes
 * first decides the final state.
 */
public synchronized void finish(String id, String state,
       String status) throws IOException, JSONException {
    Item item = items.get(id);
    if (item == null || !item.pending()) return;
    item.state = state;
    item.status = status;
    save();
}

public synchronized void remove(String id)
      throws IOException, JSONException {
    Item item = items.get(id);
    if (item != null && item.pending())
        throw new IOException(
         "Сначала останови загрузку");
    // An unknown id still leads to a save.
    items.remove(id);
    save();
}

public synchronized ArrayList<Item> snapshot() {
    ArrayList<Item> list = new ArrayList<>();
    for (Item item : items.values()) {
        list.add(copy(item));
    }
    return list;
}

private Item copy(Item item) {
    return new Item(item.clip, item.state,
     item.status);
}

/**
 * Serializes every entry in map order and replaces the file contents.
 */
private void save()
      throws IOException, JSONException {
    JSONArray list = new JSONArray();
    for (Item item : items.values()) {
        list.put(item.json());
    }
    Store.write(file, list.toString());
}
}
