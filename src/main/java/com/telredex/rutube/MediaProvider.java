package com.telredex.rutube;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves saved clips read-only as content://com.telredex.rutube.media/video/<id>. */
public class MediaProvider extends ContentProvider {
    @Override public boolean onCreate() {
        return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File video;
        try {
            if (uri.getPathSegments().size() != 2 || !"video".equals(uri.getPathSegments().get(0)))
                throw new FileNotFoundException(uri.toString());
            video = new Store(getContext().getFilesDir()).video(uri.getLastPathSegment());
        } catch (FileNotFoundException missing) {
            throw missing;
        } catch (Exception error) {
            throw new FileNotFoundException(error.getMessage());
        }
        if (!video.isFile()) throw new FileNotFoundException("Видео не сохранено");
        return ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY);
    }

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
