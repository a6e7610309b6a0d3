/*
 * Drives MainActivity under Robolectric the way a user would. Buttons are clicked, camera frames
 * are fed through the preview callback and activity results are delivered. Outcomes are read from
 * views, from the ad stubs' shadow log and from private fields fetched by reflection. Two shadows
 * supply what Robolectric lacks: a face detector that reports the face a test chooses, and an NV21
 * encoder. Every test starts from launch, which grants CAMERA, builds and resumes the activity,
 * lets 600 ms pass and draws the window once. click then waits 600 ms after each press, and frame
 * waits for the detection thread before running the main looper.
 */
package com.mireza.lasereye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * These shadows apply to every test here, so MainActivity's FaceDetector and YuvImage calls go
 * through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.OneFace.class, MainActivityTest.Nv21ToJpeg.class})
public class MainActivityTest {

    /** The device's face finder, which Robolectric lacks: reports the one face a test sets. */
    @Implements(FaceDetector.class)
    public static class OneFace {
        /**
         * Static so a test can set it before the activity's detector exists. Null means no face,
         * and launch resets it so a face cannot leak into the next test.
         */
        static PointF midpoint;
        static float eyesDistance;
        @RealObject FaceDetector real;

        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            if (midpoint == null) return 0;
            // Face is an inner class, so its constructor needs the enclosing detector. Its fields
            // are private, so reflection sets the values that getMidPoint and eyesDistance return.
            // Only faces[0] is filled.
            faces[0] = ReflectionHelpers.callConstructor(FaceDetector.Face.class, ReflectionHelpers.ClassParameter.from(FaceDetector.class, real));
            ReflectionHelpers.setField(faces[0], "mMidPointX", midpoint.x);
            ReflectionHelpers.setField(faces[0], "mMidPointY", midpoint.y);
            ReflectionHelpers.setField(faces[0], "mEyesDist", eyesDistance);
            return 1;
        }
    }

    /** The device's NV21 encoder, which writes nothing under Robolectric: a grey JPEG of the Y plane. */
    @Implements(YuvImage.class)
    public static class Nv21ToJpeg {
        @RealObject YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int[] pixels = new int[real.getWidth() * real.getHeight()];
            // Only the first width*height bytes, the Y plane, are read. Each masked luma byte
            // times 0x010101 fills red, green and blue alike, so 255 gives white 0xffffffff and
            // 128 gives grey 0xff808080. The rect is ignored and the whole frame is encoded.
            for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | (real.getYuvData()[i] & 0xff) * 0x010101;
            return Bitmap.createBitmap(pixels, real.getWidth(), real.getHeight(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        OneFace.midpoint = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets the activity's posted startup work run before any test acts.
        idle(600);
        // The screen draws once, as a device would, so that LaserView has set itself up.
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Each press is followed by 600 simulated ms, so delayed view changes and ad shows have
        // happened before the asserts.
        idle(600);
    }

    private Camera camera(Activity activity) {
        // Reads CameraView's private mCam, which the pause test expects to be null while paused.
        return ReflectionHelpers.getField(activity.findViewById(R.id.camera), "mCam");
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static int shown(String adTag) {
        // The shadow log keeps every entry of the test, so this is a running total.
        return ShadowLog.getLogsForTag(adTag).size();
    }

    /** Feeds one 640x480 NV21 frame whose top-left quarter is white, the rest grey, and waits for its detection. */
    private Bitmap frame() throws InterruptedException {
        // 640*480 luma bytes plus half as many chroma bytes make 460800 in all. The value 128
        // everywhere gives mid grey with neutral color.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // Rows 0 to 239 and columns 0 to 319 of the Y plane are set to 255, making the top-left
        // quarter white in the sensor's orientation.
        for (int y = 0; y < 240; y++) Arrays.fill(nv21, y * 640, y * 640 + 320, (byte) 255);
        idle(50);
        // Calls the preview callback that the activity set on the opened camera.
        shadowOf(camera(activity)).invokePreviewCallback(nv21);
        // Detection runs off the main thread, so this waits up to 400 x 5 ms = 2 s for the private
        // detected flag. If the flag never sets, the loop ends quietly and later asserts fail.
        // After that, the main looper runs what detection posted back.
        for (int i = 0; i < 400 && !(Boolean) ReflectionHelpers.getField(activity, "detected"); i++) Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmap CameraView built from the frame, which the tests expect at the view's size.
        return ((CameraView) activity.findViewById(R.id.camera)).cam_bmp;
    }

    private static boolean white(Bitmap bitmap, float x, float y) {
        // A red value above 200 tells white (255) from the grey (128) frame, with room for JPEG
        // error.
        return Color.red(bitmap.getPixel((int) (bitmap.getWidth() * x), (int) (bitmap.getHeight() * y))) > 200;
    }

    /** Lets the detector find a face at (100, 150) with its eyes 60 apart. */
    private static void aFace() {
        OneFace.midpoint = new PointF(100, 150);
        OneFace.eyesDistance = 60;
    }

    private Bitmap shot() throws InterruptedException {
        // Starts, feeds one frame with a face, then takes the shot. The result view must hold a
        // BitmapDrawable, or the cast throws.
        click(R.id.btn_start);
        aFace();
        frame();
        click(R.id.btn_shot);
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.result)).getDrawable()).getBitmap();
    }

    // Static so that SFunTest builds its JPEGs here too.
    static File photo(int exifOrientation) throws Exception {
        // A landscape picture, red on its left half and blue on its right.
        Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) bitmap.setPixel(x, y, Color.RED);
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // 0 writes no orientation tag at all; any other value is saved into the JPEG's EXIF.
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return file;
    }

    private static void install(String packageName, IntentFilter filter) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // An implicit startActivity only matches activities whose filter has CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        // Registered in the shadow package manager, so matching intents resolve to it once
        // checkActivities is on.
        packageManager.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void launchShowsTheMenuAndOpensTheGrantedCamera() {
        assertEquals(View.VISIBLE, visibility(R.id.menu_screen));
        // CAMERA was already granted in launch, so no request was made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
    }

    @Test
    public void aMissingCameraPermissionIsAskedForAndOnlyAGrantOpensTheCamera() {
        // Denied before a second activity is built; the activity from launch stays as it was.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] camera = {Manifest.permission.CAMERA};
        assertArrayEquals(camera, shadowOf(asking).getLastRequestedPermission().requestedPermissions);

        // A denial leaves the camera without a preview, and only a later grant starts it.
        asking.onRequestPermissionsResult(12, camera, new int[]{PackageManager.PERMISSION_DENIED});
        idle(60);
        assertFalse(shadowOf(camera(asking)).isPreviewing());

        asking.onRequestPermissionsResult(12, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(60);
        assertTrue(shadowOf(camera(asking)).isPreviewing());
    }

    @Test
    public void startShowsTheCameraScreenAndTakesFrames() {
        click(R.id.btn_start);
        assertEquals(View.INVISIBLE, visibility(R.id.menu_screen));
        assertEquals(View.VISIBLE, visibility(R.id.camera_screen));
        assertEquals(View.VISIBLE, visibility(R.id.controls));
        assertEquals(View.INVISIBLE, visibility(R.id.saveMenu));
        // The first start shows one Wazz ad.
        assertEquals(1, shown("WazzAdvertising"));
        assertFalse((Boolean) ReflectionHelpers.getField(activity, "detected"));
    }

    @Test
    public void everyOtherStartOrBackShowsAnAdWazzFirst() {
        // Three rounds make six clicks. The expected counts give three ads: the first from Wazz
        // and the other two interstitials.
        for (int i = 0; i < 3; i++) {
            click(R.id.btn_start);
            click(R.id.btn_back);
        }
        assertEquals(1, shown("WazzAdvertising"));
        assertEquals(2, shown("InterstitialAd"));
    }

    @Test
    public void aFaceGetsLasersFromItsEyesAndNoFaceHidesThem() throws Exception {
        click(R.id.btn_start);
        aFace();
        frame();
        LaserView laserView = activity.findViewById(R.id.laserView);
        assertEquals(View.VISIBLE, laserView.getVisibility());
        // The eyes sit half the eyes distance either side of the midpoint: 100 − 60/2 = 70 and 100
        // + 30 = 130, both at y 150.
        assertEquals(70, (int) ReflectionHelpers.getField(laserView, "x1"));
        assertEquals(130, (int) ReflectionHelpers.getField(laserView, "x2"));
        assertEquals(150, (int) ReflectionHelpers.getField(laserView, "y1"));
        assertEquals(150, (int) ReflectionHelpers.getField(laserView, "y2"));

        // A frame with no face hides the lasers.
        OneFace.midpoint = null;
        frame();
        assertEquals(View.INVISIBLE, laserView.getVisibility());
    }

    @Test
    public void aPortraitFrameIsTurnedAndCameraOneMirrored() throws Exception {
        click(R.id.btn_start);
        Bitmap turned = frame();
        View view = activity.findViewById(R.id.camera);
        // The 640x480 frame comes back at the view's size, and its white top-left quarter is
        // expected at the top right after the turn.
        assertEquals(view.getWidth(), turned.getWidth());
        assertEquals(view.getHeight(), turned.getHeight());
        assertTrue(white(turned, 0.9f, 0.1f));
        assertFalse(white(turned, 0.1f, 0.1f));

        // Two camera entries give the toggle a second camera, id 1, to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        click(R.id.btn_toggle);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        Bitmap mirrored = frame();
        // From camera 1, the white quarter is expected at the bottom right instead.
        assertTrue(white(mirrored, 0.9f, 0.9f));
        assertFalse(white(mirrored, 0.9f, 0.1f));
    }

    @Test
    public void aGalleryPhotoIsTurnedUprightCroppedAndSearchedForFaces() throws Exception {
        click(R.id.btn_start);
        click(R.id.btn_gallery);
        // Gallery starts a chooser for result that wraps an ACTION_GET_CONTENT intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        aFace();
        // A file, then a provider's photo with no file behind it.
        byte[] bytes = Files.readAllBytes(photo(6).toPath());
        Uri provided = Uri.parse("content://com.example.photos/1");
        // This Uri serves only a stream, so the photo and its EXIF have to be read from it rather
        // than from a file.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(provided, () -> new ByteArrayInputStream(bytes));
        for (Uri picked : new Uri[]{Uri.fromFile(photo(6)), provided}) {
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
            idle(10);
            ImageView iv = activity.findViewById(R.id.iv);
            Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            assertEquals(View.VISIBLE, iv.getVisibility());
            assertTrue(Color.red(shown.getPixel(shown.getWidth() / 2, 2)) > 200);
            assertTrue(Color.blue(shown.getPixel(shown.getWidth() / 2, shown.getHeight() - 3)) > 200);
            assertEquals(View.VISIBLE, visibility(R.id.laserView));
            // The private mode field is expected to be 1 after a picked photo and 0 after a
            // cancel.
            assertEquals(1, (int) ReflectionHelpers.getField(activity, "mode"));
            ((ImageView) activity.findViewById(R.id.iv)).setImageBitmap(null);
        }

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(0, (int) ReflectionHelpers.getField(activity, "mode"));
    }

    @Test
    public void shotShowsThePictureWithItsLasers() throws Exception {
        Bitmap result = shot();
        assertEquals(View.VISIBLE, visibility(R.id.result));
        assertEquals(View.INVISIBLE, visibility(R.id.controls));
        assertEquals(View.VISIBLE, visibility(R.id.saveMenu));
        // Halfway along the left beam, from the eye (70, 150) to its fixed target.
        LaserView laserView = activity.findViewById(R.id.laserView);
        int tx = ReflectionHelpers.getField(laserView, "tx1");
        int ty = ReflectionHelpers.getField(laserView, "ty1");
        // The integer midpoint between the eye and the target read from LaserView, where the beam
        // is expected to be red, not blue.
        int beam = result.getPixel((70 + tx) / 2, (150 + ty) / 2);
        assertTrue(Color.red(beam) > 200 && Color.blue(beam) < 100);
    }

    @Test
    public void saveStoresTheResultInTheGallery() throws Exception {
        Bitmap result = shot();
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The test expects the first inserted image to get media/1 under Robolectric, and it
        // captures the bytes written there.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), stored);
        click(R.id.btn_save);
        Bitmap saved = BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size());
        assertEquals(result.getWidth(), saved.getWidth());
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheResultToVkOrThroughTheChooser() throws Exception {
        shot();
        for (int n = 1; n <= 3; n++) {
            // One stream for each insert, because each of the three share clicks stores the
            // picture anew, as media/1, 2 and 3.
            shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/" + n), new ByteArrayOutputStream());
        }
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("image/*");
        install("com.vkontakte.android", send);
        // The chooser resolves to the android package; without this, checkActivities would make
        // the chooser itself fail.
        install("android", new IntentFilter(Intent.ACTION_CHOOSER));
        // Intents that no installed activity matches now throw ActivityNotFoundException, which is
        // what sends the uninstalled app's share to the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        click(R.id.btn_vk);
        Intent vk = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.vkontakte.android", vk.getPackage());
        assertEquals(Intent.ACTION_SEND, vk.getAction());
        assertEquals(Uri.parse("content://media/external/images/media/1"), vk.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(activity.getString(R.string.share_title), vk.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(vk.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.hash)));
        assertTrue(vk.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.url)));

        // Instagram is not installed: the chooser takes over.
        click(R.id.btn_insta);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent insta = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(insta.getPackage());
        assertEquals(Uri.parse("content://media/external/images/media/2"), insta.getParcelableExtra(Intent.EXTRA_STREAM));

        click(R.id.btn_share);
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void backReturnsToTheMenuAndLeavesFromThere() {
        click(R.id.btn_start);
        // The first back returns from the camera screen to the menu without finishing; the second,
        // from the menu, finishes.
        activity.onBackPressed();
        idle(600);
        assertEquals(View.VISIBLE, visibility(R.id.menu_screen));
        assertFalse((Boolean) ReflectionHelpers.getField(activity, "processing"));
        assertFalse(activity.isFinishing());
        // The menu key is expected to be consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreAppsOpensTheStoreElseTheWebPage() throws Exception {
        click(R.id.btn_more);
        // Without checkActivities any intent is recorded as started, so the store Uri goes
        // through.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        install("com.example.browser", web);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Now no store app matches, so the activity is expected to fall back to the http page.
        click(R.id.btn_more);
        assertEquals("http", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void pauseReleasesTheCameraResumeRestartsItsPreviewAndDestroyEndsDetection() {
        Camera before = camera(activity);
        controller.pause();
        // Pause releases the camera and clears the field.
        assertTrue(shadowOf(before).isReleased());
        assertNull(camera(activity));

        controller.resume();
        Camera reopened = camera(activity);
        idle(500);
        // The camera opened on resume is expected to be released within 500 ms, with a newer one
        // previewing in its place.
        assertTrue(shadowOf(reopened).isReleased());
        assertTrue(shadowOf(camera(activity)).isPreviewing());

        controller.pause().stop().destroy();
        Handler detection = ReflectionHelpers.getField(activity, "detectionHdl");
        // After destroy, detectionRun must no longer be queued on detectionHdl.
        assertFalse(detection.hasCallbacks(ReflectionHelpers.getField(activity, "detectionRun")));
    }
}
