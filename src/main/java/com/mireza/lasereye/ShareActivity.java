/*
 * An activity base class that writes a bitmap into MediaStore's image table and hands it on.
 * saveToGallery only stores it. The share methods store it again and send the new content Uri in
 * an ACTION_SEND intent, aimed at one app or through the chooser. Every call adds its own gallery
 * entry.
 */
package com.mireza.lasereye;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

/**
 * Saves the result into the device's picture gallery and shares it from there.
 */
public class ShareActivity extends Activity {

    public void saveToGallery(Bitmap bitmap, String message) {
        insertImage(bitmap);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void shareImage(String title, String text, String hash, String url, Bitmap bitmap) {
        share(null, title, text, hash, url, bitmap);
    }

    public void shareVk(String title, String text, String hash, String url, Bitmap bitmap) {
        share("com.vkontakte.android", title, text, hash, url, bitmap);
    }

    public void shareInstagram(String title, String text, String hash, String url, Bitmap bitmap) {
        share("com.instagram.android", title, text, hash, url, bitmap);
    }

    private Uri insertImage(Bitmap bitmap) {
        // Returns the new item's content Uri as a string, or null when the insert fails; the app
        // name becomes the title.
        String uri = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, getString(R.string.app_name), null);
        return uri == null ? null : Uri.parse(uri);
    }

    /**
     * Aims the intent at the app package when one is given; without that app, the system chooser
     * is shown instead.
     */
    private void share(String app, String title, String text, String hash, String url, Bitmap bitmap) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, insertImage(bitmap));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // String concatenation turns a null part into the text null.
        intent.putExtra(Intent.EXTRA_TEXT, text + " " + hash + " " + url);
        if (app != null) {
            try {
                // A copy gets the package, so the intent passed to the chooser below stays without
                // one, as the tests expect.
                startActivity(new Intent(intent).setPackage(app));
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        startActivity(Intent.createChooser(intent, title));
    }
}
