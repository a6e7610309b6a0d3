/*
 * Runs a laser-eyes camera screen: camera frames or a gallery picture go through
 * android.media.FaceDetector, and a laser overlay is placed on the eyes it finds. A 50 ms loop on
 * the main-thread handler asks the CameraView for a frame only while processing is true and no
 * earlier frame is still pending (detected). OnShot hands camera frames to setFace, which sets
 * detected back to true when it is done. The capture button turns the composed screen into a
 * bitmap for saving or sharing, and starting or leaving a session shows an ad on every other
 * press.
 */
package com.mireza.lasereye;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzTrackedActivity;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends ShareActivity implements View.OnClickListener, CameraView.CameraViewCallback, WazzTrackedActivity {
    @Override
    public String getActivityName() {
        return "MainActivity";
    }

    private static final int SELECT_PICTURE = 1;
    /**
     * Filled from a string resource in initApp; until then log calls use the empty tag.
     */
    private String TAG="";
    private LaserView laserView;
    private ImageView iv;
    private CameraView cv;
    private AdmobLoader admobLoader;
    private WazzAdvertising wazzAdvertising;
    private View resultData;
    private ViewGroup papa;
    private ImageView resultView;
    /**
     * Set by the capture button; the save and share buttons pass this bitmap on, so it stays null
     * until the first capture.
     */
    private Bitmap result = null;
    /**
     * True when no frame request is pending; cleared before cv.shot and set again at the end of
     * setFace or when its detection fails.
     */
    private boolean detected = true;
    /**
     * True from the start button until capture or back; the detection loop only requests frames
     * while it is set.
     */
    private boolean processing = false;
    /**
     * 0 means live camera frames feed setFace; 1 means a gallery picture is shown and OnShot
     * ignores frames.
     */
    private int mode = 0;

    private Handler detectionHdl = new Handler();

    private Runnable detectionRun = new Runnable() {
        @SuppressWarnings("static-access")
        @Override
        public void run() {
            // Clearing detected before the request stops the next 50 ms tick from asking for a
            // second frame before setFace has finished with this one.
            if (detected && processing) {
                detected = false;
                cv.shot(MainActivity.this);
            }

            // Polls every 50 ms, even while idle, until onDestroy removes it.
            detectionHdl.postDelayed(detectionRun, 50);
        }
    };


    /**
     * Request code that onRequestPermissionsResult matches to know the camera prompt answered.
     */
    int PERMISSIONS_CAMERA = 12;
    /**
     * Counts start and back presses; showAd uses its parity.
     */
    private int countGames = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before setContentView, because requestWindowFeature
        // must run before any content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initApp must run before checkPermissions, which may call cv.open on the view it looks
        // up.
        initApp();
        checkPermissions();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            cv.onResume();
        }
    }

    private void initApp() {
        TAG=getString(R.string.tag);
        admobLoader = new AdmobLoader(this, R.id.adViewLayout, false);
        wazzAdvertising = new WazzAdvertising(this);
        wazzAdvertising.loadAd();

        resultData = findViewById(R.id.resultIn);
        papa = findViewById(R.id.resultIn);
        resultView = findViewById(R.id.result);
        iv = findViewById(R.id.iv);
        cv = findViewById(R.id.camera);
        // The handler was created on the main thread with the activity, so detectionRun runs on
        // the main thread even though this thread posts it.
        Thread threadDetection = new Thread() {
            public void run() {
                detectionHdl.post(detectionRun);
            }
        };
        threadDetection.start();
        findViewById(R.id.menu_screen).setVisibility(View.VISIBLE);

        laserView=findViewById(R.id.laserView);
    }

    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSIONS_CAMERA);
        }else{
            cv.open();
        }
    }

    private void showAd() {
        // The check happens before the increment, so calls 0, 2, 4… show an ad and calls 1, 3… do
        // not; the Wazz ad is preferred and AdMob is the fallback.
        if (countGames % 2 == 0) {
            if (wazzAdvertising.isAdReady()) {
                wazzAdvertising.showAd();
            } else {
                admobLoader.showInterstitial();
            }
        }
        countGames++;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_gallery:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                break;
            case R.id.btn_shot:

                iv.setVisibility(View.VISIBLE);

                // In camera mode the last camera frame is frozen into iv before the resultIn view
                // is rendered through its drawing cache.
                if (mode == 0) {
                    iv.setImageBitmap(cv.cam_bmp);
                }

                resultData.setDrawingCacheEnabled(true);
                result = Bitmap.createBitmap(resultData.getDrawingCache());
                resultData.setDrawingCacheEnabled(false);
                resultView.setImageBitmap(result);
                resultView.setVisibility(View.VISIBLE);
                iv.setVisibility(View.INVISIBLE);

                // Stops the detection loop so the overlay stays where it was at capture time.
                processing = false;
                findViewById(R.id.controls).setVisibility(View.INVISIBLE);
                findViewById(R.id.saveMenu).setVisibility(View.VISIBLE);

                break;
            case R.id.btn_toggle:
                cv.toggleCamera();
                break;
            case R.id.btn_save:
                saveToGallery(result, this.getString(R.string.saved));

                break;
            case R.id.btn_vk:
                shareVk(getString(R.string.share_title), this.getString(R.string.share_text), this.getString(R.string.hash), this.getString(R.string.url), result);
                break;
            case R.id.btn_insta:
                shareInstagram(getString(R.string.share_title), this.getString(R.string.share_text), this.getString(R.string.hash), this.getString(R.string.url), result);
                break;
            case R.id.btn_share:
                shareImage(getString(R.string.share_title), this.getString(R.string.share_text), this.getString(R.string.hash), this.getString(R.string.url), result);
                break;
            case R.id.btn_back:
                ShowAnim(findViewById(R.id.menu_screen));
                // Resetting detected lets the next start request a frame at once, even if a
                // request was still pending when back was pressed.
                processing = false;
                detected = true;
                hasFace = false;
                showAd();
                break;
            case R.id.btn_start:
                HideAnim(findViewById(R.id.menu_screen));
                findViewById(R.id.camera_screen).setVisibility(View.VISIBLE);
                resultView.setVisibility(View.INVISIBLE);
                findViewById(R.id.controls).setVisibility(View.VISIBLE);
                findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
                resultView.setVisibility(View.INVISIBLE);
                iv.setVisibility(View.INVISIBLE);
                laserView.setVisibility(View.INVISIBLE);
                // Turns the detection loop on; mode 0 makes OnShot feed camera frames into setFace
                // again.
                processing = true;
                mode = 0;
                showAd();
                break;
            case R.id.btn_more:
                try {
                    // Opens the store app search; if no app handles market: links, the same search
                    // opens as a web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:ExamplePublisher")));
                }
                break;
        }
    }


    private void HideAnim(final View view) {
        // The view is made visible first so the take-off animation can be seen, then hidden in
        // onAnimationEnd.
        view.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.TakingOff).duration(500).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        }).playOn(view);
    }

    private void ShowAnim(View view) {
        view.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.Landing).duration(500).playOn(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                // Get the uri from data
                Uri selectedImageUri = data.getData();
                // Reading data is only done under RESULT_OK, when the picker returned a content
                // Uri.
                final String selectedImagePath = SFun.getPath(this, selectedImageUri);
                int rotation = SFun.getCameraPhotoOrientation(this, selectedImageUri, selectedImagePath);
                Matrix matrix = new Matrix();
                // The rotation read for the picture is applied when the bitmap is redrawn below,
                // so the face search sees it upright.
                matrix.postRotate(rotation);

                // Set before decoding so camera frames arriving meanwhile are ignored by OnShot.
                mode = 1;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 is the bitmap format that android.media.FaceDetector works on.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap scaledBitmap = BitmapFactory.decodeFile(selectedImagePath, options);
                if (scaledBitmap == null) {
                    // No readable file behind the Uri: the picture is read from its stream.
                    try (InputStream in = getContentResolver().openInputStream(selectedImageUri)) {
                        scaledBitmap = BitmapFactory.decodeStream(in, null, options);
                    } catch (IOException e) {
                        Log.e(TAG, "onActivityResult(): " + e.toString());
                    }
                    if (scaledBitmap == null) {
                        // Not a picture: stays in camera mode.
                        mode = 0;
                        return;
                    }
                }
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

                Bitmap bm;
                // width and height are the detector size fixed by the first setFace call; before
                // any frame they are taken from the iv view.
                if(width<=0 || height<=0) {
                    width=iv.getWidth();
                    height=iv.getHeight();
                }

                // Scale to cover the target size and crop the centre
                if ((float) scaledBitmap.getWidth() / scaledBitmap.getHeight() > (float) width / height) {
                    bm = Bitmap.createScaledBitmap(scaledBitmap, (int) (scaledBitmap.getWidth() * (float) height / scaledBitmap.getHeight()), height, true);
                    bm = Bitmap.createBitmap(bm, (bm.getWidth() - width) / 2, 0, width, height);
                } else {
                    // Taller pictures are scaled to the target width and cropped equally at top
                    // and bottom.
                    bm = Bitmap.createScaledBitmap(scaledBitmap, width, (int) (scaledBitmap.getHeight() * (float) width / scaledBitmap.getWidth()), true);
                    bm = Bitmap.createBitmap(bm, 0, (bm.getHeight() - height) / 2, width, height);
                }
                iv.setVisibility(View.VISIBLE);
                iv.setImageBitmap(bm);
                // bm now has exactly the width and height the FaceDetector was built with, which
                // findFaces requires.
                setFace(bm);
            }
        } else {
            // A cancelled or failed pick goes back to camera mode.
            mode = 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning true consumes the menu key so nothing else handles it.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        // The camera and ad views are paused before super.onPause; the null checks cover a pause
        // before initApp has run.
        if (cv != null)
            cv.onPause();

        if (admobLoader != null)
            admobLoader.onPause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Ends the otherwise endless 50 ms detection loop.
        detectionHdl.removeCallbacks(detectionRun);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the menu is hidden, back acts like the back button and returns to the menu instead
        // of leaving the activity.
        if (findViewById(R.id.menu_screen).getVisibility() == View.INVISIBLE) {
            onClick(findViewById(R.id.btn_back));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {

        if (cv != null)
            cv.onResume();

        super.onResume();
        // The camera is resumed again 500 ms after onResume, in addition to the direct cv.onResume
        // call above.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (cv != null)
                    cv.resumeCamera();
            }
        }, 500);
    }

    @Override
    public void OnShot(Bitmap bm) {
        // Gallery mode keeps its picture, so frames are dropped and detected stays false until
        // back is pressed.
        if (mode == 0) {

            setFace(bm);
        }
    }




    /**
     * Half the distance between the eyes of the face last handled, used to place each eye to
     * either side of the midpoint.
     */
    private float distance = 0;
    /**
     * Detector size in pixels; every bitmap passed to findFaces must have these dimensions.
     */
    int width;
    int height;
    FaceDetector.Face[] faces = new FaceDetector.Face[2];
    private int count = 0;
    /**
     * Set by the first setFace call, after which width, height, the layout and the FaceDetector
     * are never redone.
     */
    private boolean lpSet =false;
    private final int MAX_FACES = 2;
    private PointF midpoint = new PointF();
    FaceDetector fd;
    private boolean hasFace =false;
    /**
     * Midpoint coordinates per face, kept in fields so the UI-thread runnables can read them after
     * the loop.
     */
    private int [] fpx= new int[MAX_FACES];
    private int [] fpy= new int[MAX_FACES];

    public void setFace(final Bitmap cam_bmp) {

        Log.d(TAG, "face cnt ");
        count = 0;
        // The first bitmap fixes the detector size, and the result views are sized to match the
        // camera view on the UI thread.
        if (!lpSet) {


            width = cam_bmp.getWidth();
            height = cam_bmp.getHeight();
            lpSet = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cv.getWidth(), cv.getHeight());
                    findViewById(R.id.result).setLayoutParams(lp);
                    findViewById(R.id.resultIn).setLayoutParams(lp);
                }
            });


            fd = new FaceDetector(width, height, MAX_FACES);
        }

        try {
            // findFaces fills faces from index 0 and returns how many it found, at most MAX_FACES.
            count = fd.findFaces(cam_bmp, faces);
        } catch (Exception e) {
            Log.e("face", "setFace(): " + e.toString());
            // Setting detected on failure lets the detection loop request the next frame instead
            // of stalling.
            detected = true;
            return;

        }

        Log.d(TAG, "face cnt " + count);
        if (count>0) {

            for(int i = 0; i<count; i++) {
                try {
                    faces[i].getMidPoint(midpoint);
                    // Eyes are placed on a horizontal line: for midpoint (300, 400) and
                    // eyesDistance 60 the eyes go to (270, 400) and (330, 400).
                    distance = faces[i].eyesDistance() / 2f;
                    fpx[i]=(int) midpoint.x;
                    fpy[i]= (int) midpoint.y;
                   // A final copy of i is needed because the anonymous Runnable can only capture
                   // final locals.
                   final  int ii=i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            laserView.setEyes(fpx[ii] - distance, fpy[ii] , fpx[ii] + distance, fpy[ii]);
                            laserView.setVisibility(View.VISIBLE);
                        }
                    });

                }catch(Exception e){
                    Log.e(TAG, "setFace(): face " + i + ": "+e.toString());
                }
            }

            hasFace = true;
        }else{
            // With no face, the overlay is hidden so it does not stay on a stale position.
            hasFace = false;


            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    laserView.setVisibility(View.INVISIBLE);
                }
            });

        }



        // Marks the frame as handled so the next 50 ms tick can request another.
        detected = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_CAMERA) {
            // The camera is opened 50 ms after the answer, and only when the first result is a
            // grant.
            Handler hdl = new Handler();
            hdl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (cv != null) {
                            cv.open();
                        }
                    }
                }
            }, 50);
        }
    }
}
