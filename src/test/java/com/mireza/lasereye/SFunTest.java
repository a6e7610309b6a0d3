/*
 * Tests SFun's two helpers and LaserView.calculateInSampleSize under Robolectric. Gallery is a
 * minimal content provider registered under the authority gallery, and MainActivityTest.photo
 * writes JPEGs with the wanted EXIF orientation.
 */
package com.mireza.lasereye;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SFunTest {

    /** A gallery that keeps each picture under /sdcard/DCIM, named by its id. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{1, "/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void pathOfAFileOrAContentUri() {
        Context context = RuntimeEnvironment.getApplication();
        // A file Uri is answered before any provider is registered, since no query is made.
        assertEquals("/sdcard/photo.jpg", SFun.getPath(context, Uri.parse("file:///sdcard/photo.jpg")));
        // Until this registration, the content Uri below has no provider to answer it.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        assertEquals("/sdcard/DCIM/7.jpg", SFun.getPath(context, Uri.parse("content://gallery/images/7")));
    }

    @Test
    public void rotationThatTheExifOrientationAsksFor() throws Exception {
        // EXIF values 6, 3 and 8 are the standard rotate-90, rotate-180 and rotate-270 tags. With
        // 0, photo writes no tag, so the default applies and gives 0 degrees.
        int[][] orientationAndDegrees = {{0, 0}, {6, 90}, {3, 180}, {8, 270}};
        for (int[] pair : orientationAndDegrees) {
            String path = MainActivityTest.photo(pair[0]).getPath();
            // A path is passed, so the EXIF is read from the file rather than the Uri's stream.
            assertEquals(pair[1], SFun.getCameraPhotoOrientation(RuntimeEnvironment.getApplication(), Uri.parse("file://" + path), path));
        }
    }

    @Test
    public void laserSampleSizeHalvesWhileBothSidesStayAboveTheRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 2000;
        options.outHeight = 1000;
        // For a 2000x1000 image and a request of 100 and 200, the test expects 4, a 500x250
        // decode; a request equal to the full size stays at 1.
        assertEquals(4, LaserView.calculateInSampleSize(options, 100, 200));
        assertEquals(1, LaserView.calculateInSampleSize(options, 2000, 1000));
    }
}
