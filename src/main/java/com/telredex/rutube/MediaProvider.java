/*
 * Lets other components open a saved clip's video through a content address whose path is
 * video/<id>. Store checks the id and maps it to the file, and every other case is reported as not
 * found. Only reading is served; the other provider operations change and return nothing.
 */
package com.telredex.rutube;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/** Serves saved clips read-only as content://com.telredex.rutube.media/video/<id>. */
public class MediaProvider extends ContentProvider {
    @Override public boolean onCreate() {
        return true;
    }

    /**
     * A path other than exactly video/<id>, or an id Store refuses with IOException, leaves video
     * null. Such a request therefore ends in the same FileNotFoundException as an unsaved clip.
     * The requested mode is ignored: the file is always opened read-only.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        File video = null;
        try {
            if (path.size() == 2 && path.get(0).equals("video")) video = new Store(getContext().getFilesDir()).video(path.get(1));
        } catch (IOException refused) {
        }
        if (video == null || !video.isFile()) throw new FileNotFoundException("Видео не сохранено");
        return ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The same type is reported for every address, whether or not a clip is saved.
     */
    @Override public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
