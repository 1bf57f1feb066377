/*
 * Maps checked clip ids to folders under files/videos and gives the app its file helpers. Every
 * id-based method goes through folder(), so an id that is not 32 hex digits throws before any path
 * is built. dir() also creates the folder, while video(), ready() and hasParts() only look. The
 * static helpers write whole files by rename, read them back as UTF-8, and walk folders
 * recursively to delete or measure them.
 */
package com.telredex.rutube;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The app's file storage: one folder per saved clip under root, holding info.json, the playable
 * video and, while a download is unfinished, its HLS segments.
 */
public final class Store {
    /**
     * Created if missing when a Store is built; entries() and size() work from here.
     */
    public final File root;

    public Store(File filesDir) {
        root = new File(filesDir, "videos");
        root.mkdirs();
    }

    // Ids come from links and site JSON, so only 32 hex digits may become a path.
    private File folder(String id) throws IOException {
        if (id == null || !id.matches("[a-fA-F0-9]{32}")) throw new IOException("Неверный код видео");
        return new File(root, id);
    }

    public File dir(String id) throws IOException {
        File folder = folder(id);
        // An existing folder is returned as is; a folder that cannot be created throws, so callers
        // never get a path without a folder behind it.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Не удалось создать папку видео");
        return folder;
    }

    public File video(String id) throws IOException {
        return new File(folder(id), "video.mp4");
    }

    public boolean ready(String id) throws IOException {
        return video(id).isFile();
    }

    /** The rename puts the finished file in place at once, so ready() never sees half a video. */
    public void commit(String id, File prepared) throws IOException {
        if (!prepared.renameTo(video(id))) throw new IOException("Не удалось сохранить видео");
    }

    public boolean hasParts(String id) throws IOException {
        // list() gives null for a missing folder, so a missing or empty segments folder both count
        // as no parts.
        String[] parts = new File(folder(id), "segments").list();
        return parts != null && parts.length > 0;
    }

    public File[] entries() {
        ArrayList<File> found = new ArrayList<File>();
        File[] all = root.listFiles();
        // Only subfolders count, so stray files under root are not listed; an unreadable root
        // gives an empty array.
        if (all != null) for (File entry : all) if (entry.isDirectory()) found.add(entry);
        return found.toArray(new File[0]);
    }

    public static String read(File file) throws IOException {
        // Reads the whole file into memory and decodes it as UTF-8, matching the encoding write()
        // uses.
        InputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] block = new byte[8192];
            for (int n; (n = input.read(block)) != -1; ) data.write(block, 0, n);
            return data.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    /**
     * Writes beside the target and renames over it, so a reader never sees a half-written file.
     * Each write has its own temporary file, as the service and the worker may both write a
     * clip's info.json.
     */
    public static void write(File file, String text) throws IOException {
        // The temporary file is made in the target's own folder, so the final step is a rename
        // within one folder. Its name starts with the target's name, and each call gets a distinct
        // one.
        File temporary = File.createTempFile(file.getName() + ".", ".tmp", file.getParentFile());
        boolean written = false;
        try {
            FileOutputStream output = new FileOutputStream(temporary);
            try {
                output.write(text.getBytes("UTF-8"));
                // Syncing before the rename means the target's name never points at content still
                // held only in memory.
                output.getFD().sync();
            } finally {
                output.close();
            }
            written = temporary.renameTo(file);
        } finally {
            // A failed write or rename leaves no temporary file behind.
            if (!written) temporary.delete();
        }
        if (!written) throw new IOException("Не удалось записать " + file.getName());
    }

    public static void delete(File file) {
        // Depth first: children are removed before their folder, since a folder with contents
        // cannot be deleted. Every failure is silently ignored.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    public static long size(File file) {
        File[] children = file.listFiles();
        // A file gives its length and a missing path gives 0. A folder sums its tree, e.g. a
        // 1000-byte video, a 24-byte part and a 2-byte info.json make 1026.
        if (children == null) return file.isFile() ? file.length() : 0;
        long total = 0;
        for (File child : children) total += size(child);
        return total;
    }
}
