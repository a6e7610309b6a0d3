/*
 * Static helpers for a picked picture: getPath turns its Uri into a filesystem path, and
 * getCameraPhotoOrientation turns its EXIF orientation tag into degrees of rotation. They share no
 * state. A path from the first can be handed to the second, which reads the Uri's stream instead
 * when that path is null.
 */
package com.mireza.lasereye;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class SFun {

    /**
     * The file behind a picked image: the MediaStore DATA column of a content:// Uri, the path of a
     * file:// one.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri already holds the path, so no provider is queried.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        // ContentResolver.query gives null when no provider answers the Uri.
        if (cursor == null) {
            return null;
        }
        try {
            // An empty cursor gives null, and a cursor without the DATA column makes
            // getColumnIndexOrThrow throw IllegalArgumentException.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The rotation in degrees that the picture's EXIF orientation asks for; 0 without a tag. Without
     * a file path, the EXIF is read from the Uri's stream.
     */
    public static int getCameraPhotoOrientation(Context context, Uri uri, String path) {
        // Try-with-resources allows a null resource, so only a stream opened here is closed. A
        // failed open throws FileNotFoundException, which is an IOException, and the method then
        // returns 0.
        try (InputStream in = path == null ? context.getContentResolver().openInputStream(uri) : null) {
            switch ((path == null ? new ExifInterface(in) : new ExifInterface(path)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            Log.e("SFun", "getCameraPhotoOrientation(): " + e.toString());
        }
        return 0;
    }
}
