/*
 * Shows a live camera preview in a SurfaceView sized to the preview's aspect ratio and, on
 * request, turns the next preview frame into a Bitmap handed to a callback. The host drives the
 * camera lifecycle: onResume opens the current camera, open starts the preview through
 * surfaceCreated, onPause releases the camera, and resumeCamera or toggleCamera release and reopen
 * it. A shot request only sets a flag. onPreviewFrame, which runs for every frame, consumes that
 * flag, converts the NV21 frame through JPEG into a bitmap, rotates and mirrors it to match the
 * screen, scales it to the view and calls the callback on a new thread.
 */
package com.mireza.lasereye;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private SurfaceHolder mCamSH;
    private Camera mCam;
    /**
     * Id of the camera in use, 0 or 1; init picks 1 when the device has more than one camera.
     */
    private int currentCameraId = 0;
    private int viewWidth;
    private int viewHeight;
    BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * Set by shot and cleared by the next preview frame, so each request captures exactly one
     * frame.
     */
    private boolean screenshot = false;
    /**
     * Last captured frame, replaced on each shot.
     */
    public Bitmap cam_bmp = null;
    private CameraViewCallback callback = null;

    public CameraView(Context context) {
        super(context);
        init(null, 0);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        if (Camera.getNumberOfCameras() > 1) {
            currentCameraId = 1;
        }

        mCamSH = this.getHolder();
        mCamSH.addCallback(this);
        mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        setKeepScreenOn(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    //interface
    public interface CameraViewCallback {
        void OnShot(Bitmap bmp);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // mCam is null until onResume, resumeCamera or toggleCamera has opened a camera, or if
            // opening failed; in that case no preview is set up.
            if (mCam != null) {
                mCam.setPreviewDisplay(mCamSH);
                mCam.setPreviewCallback(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mCam != null) {

            Camera.Size previewSize = mCam.getParameters().getPreviewSize();

            // Sizes the view to the preview's aspect at the current width, inverting the ratio in
            // portrait because the display is turned 90 degrees: a 640x480 preview (aspect 1.333)
            // in a 720-pixel-wide view gives 720x960 in portrait and 720x540 in landscape.
            float aspect = (float) previewSize.width / previewSize.height;

            int previewSurfaceWidth = getWidth();

            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                mCam.setDisplayOrientation(90);
                viewWidth = previewSurfaceWidth;
                viewHeight = (int) (previewSurfaceWidth * aspect);
            } else {
                mCam.setDisplayOrientation(0);
                viewWidth = previewSurfaceWidth;
                viewHeight = (int) (previewSurfaceWidth / aspect);
            }

            // Applies the computed size both to the surface buffer and to the view's layout.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
            getHolder().setFixedSize(viewWidth, viewHeight);
            this.setLayoutParams(lp);

            mCam.startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * Lets the lifecycle methods rerun the preview setup on the existing holder without waiting
     * for a new surface.
     */
    private void surfaceCreated() {
        surfaceCreated(mCamSH);
    }

    /**
     * Only arms the capture; the callback runs later, from onPreviewFrame, on a separate thread.
     */
    public void shot(CameraViewCallback h) {
        callback = h;
        screenshot = true;
    }

    public void toggleCamera() {
        // With a single camera there is nothing to switch to, and opening id 1 would fail.
        if (Camera.getNumberOfCameras() < 2) return;
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
        // Flips between ids 0 and 1; if opening fails, mCam stays null and the preview setup is
        // skipped.
        if (currentCameraId == 0) currentCameraId = 1;
        else currentCameraId = 0;
        try {
            mCam = Camera.open(currentCameraId);
        } catch (Exception ignored) {
        }
        surfaceCreated();
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {

        if (screenshot) {
            screenshot = false;

            // Frames arrive at the preview size, not the view size, so the JPEG rectangle covers
            // the whole frame.
            Camera.Parameters parameters = camera.getParameters();
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;

            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, width, height);
            YuvImage yuvimage = new YuvImage(bytes, ImageFormat.NV21, width, height, null);
            yuvimage.compressToJpeg(rect, 100, outstr);
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Portrait frames are rotated 90 degrees upright, and camera 1 is also mirrored
            // horizontally; landscape frames are decoded as they are, with default decode options.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                if (currentCameraId == 0) {
                    cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90.f, false);
                } else {
                    cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90.f, true);
                }
            } else {
                cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size());
            }

            // Stretches the frame to the view's exact size, ignoring aspect; this is skipped
            // before the view has been laid out.
            if (getWidth() > 0 && getHeight() > 0) {
                cam_bmp = Bitmap.createScaledBitmap(cam_bmp, getWidth(), getHeight(), false);
            }

            if (callback != null && cam_bmp != null) {
                // The callback runs on its own thread, not the UI thread, so it must not touch
                // views directly.
                Thread threadDetection = new Thread() {
                    @Override
                    public void run() {
                        callback.OnShot(cam_bmp);
                    }
                };
                threadDetection.start();
            }

        }
    }

    /**
     * The mirror is applied before the rotation, so with horizontal set the image is flipped left
     * to right in its own frame and then turned by angle degrees; filtering smooths the result.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean horizontal) {
        Matrix matrix = new Matrix();
        if (horizontal) {
            matrix.preScale(-1.f, 1.f);
        }
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    public void onPause() {
        // Clearing the preview callback before release stops onPreviewFrame from being called on a
        // released camera.
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
    }

    /**
     * Releases any open camera first, so it works whether or not one is held, then reopens the
     * camera and restarts the preview.
     */
    public void resumeCamera() {
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
        try {
            mCam = Camera.open(currentCameraId);
        } catch (Exception ignored) {
        }
        surfaceCreated();
    }

    /**
     * Only opens the camera, without releasing one already held; the preview starts when open or
     * surfaceCreated runs.
     */
    public void onResume() {
        try {
            mCam = Camera.open(currentCameraId);
        } catch (Exception ignored) {
        }
    }

    public void open() {
        surfaceCreated();
    }

}
