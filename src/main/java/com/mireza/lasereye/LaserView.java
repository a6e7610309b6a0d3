/*
 * Draws two laser beams, each running from an eye point to a fixed target in the lower part of the
 * view, with a spot bitmap at each eye and a randomly turned blur bitmap at each target. The
 * bitmaps, targets and default stroke widths are set up on the first onDraw, once the view size is
 * known. setEyes then moves the eyes, rescales the spots and strokes from the distance between the
 * eyes, and triggers a redraw. Because setEyes reads bitmap sizes, it must only be called after
 * the first draw.
 */
package com.mireza.lasereye;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class LaserView extends View {

    /**
     * Eye points in view pixels, set by setEyes; the beams start here.
     */
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    /**
     * Beam targets, fixed on the first draw at one third and two thirds of the width, two thirds
     * of the way down.
     */
    private int tx1;
    private int ty1;
    private int tx2;
    private int ty2;

    private Bitmap laserleft;
    private Bitmap laserright;
    private Bitmap laserleftspot;
    private Bitmap laserrightspot;
    private Bitmap laserleftblur;
    private Bitmap laserrightblur;

    /**
     * Guards the one-time setup in onDraw, which needs the laid-out size.
     */
    private boolean inited = false;
    private Paint paint = new Paint();
    private Paint laserInPaint = new Paint();
    private Paint laserOutPaint = new Paint();

    /**
     * b1 and b2 place the blur bitmaps at the targets; s1 and s2 place the spot bitmaps at the
     * eyes.
     */
    private Matrix b1 = new Matrix();
    private Matrix b2 = new Matrix();
    private Matrix s1 = new Matrix();
    private Matrix s2 = new Matrix();
    private Random rnd = new Random();

    public LaserView(Context context) {
        super(context);
        init(null, 0);
    }

    public LaserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LaserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        paint.setAntiAlias(true);
        laserInPaint.setAntiAlias(true);
        laserInPaint.setColor(Color.parseColor("#fff100"));
        laserOutPaint.setAntiAlias(true);
        laserOutPaint.setColor(Color.parseColor("#f0411e"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!inited) {
            inited = true;
            // Each decode is sampled down by powers of two toward a size relative to the view, for
            // example the spot toward one fifteenth of the width, square.
            laserleft = decodeSampledBitmapFromResource(getResources(), R.drawable.laser, getWidth() / 20, getHeight() / 5);
            laserright = decodeSampledBitmapFromResource(getResources(), R.drawable.laser, getWidth() / 20, getHeight() / 5);
            laserleftspot = decodeSampledBitmapFromResource(getResources(), R.drawable.laser_spot, getWidth() / 15, getWidth() / 15);
            laserrightspot = decodeSampledBitmapFromResource(getResources(), R.drawable.laser_spot, getWidth() / 15, getWidth() / 15);
            laserleftblur = decodeSampledBitmapFromResource(getResources(), R.drawable.blik, getWidth() / 5, getWidth() / 5);
            laserrightblur = decodeSampledBitmapFromResource(getResources(), R.drawable.blik, getWidth() / 5, getWidth() / 5);
            tx1 = getWidth() / 3;
            tx2 = getWidth() / 3 * 2;
            ty1 = getHeight() / 3 * 2;
            ty2 = getHeight() / 3 * 2;
            // Default strokes until setEyes sets them from the eye distance: on a 1080-pixel-wide
            // view, 21 for the inner beam and 36 for the outer.
            laserInPaint.setStrokeWidth(getWidth() / 50);
            laserOutPaint.setStrokeWidth(getWidth() / 30);
        }

        // The wide red beam is drawn first and the narrow yellow one on top, giving a bright core
        // with a red edge.
        canvas.drawLine(x1, y1, tx1, ty1, laserOutPaint);
        canvas.drawLine(x1, y1, tx1, ty1, laserInPaint);

        canvas.drawLine(x2, y2, tx2, ty2, laserOutPaint);
        canvas.drawLine(x2, y2, tx2, ty2, laserInPaint);

        canvas.drawBitmap(laserleftspot,s1,paint);
        canvas.drawBitmap(laserrightspot, s2, paint);

        canvas.drawBitmap(laserleftblur,b1, paint);
        canvas.drawBitmap(laserrightblur, b2, paint);

    }

    public void setEyes(float ex1, float ey1, float ex2, float ey2) {
        x1 = (int) ex1;
        x2 = (int) ex2;
        y1 = (int) ey1;
        y2 = (int) ey2;

        b1.reset();
        // Each call picks a new random angle from 0 to 359 degrees, rotates the blur about its
        // centre, then moves that centre onto the target, so the blur turns between updates.
        b1.setRotate(rnd.nextInt(360), laserleftblur.getWidth() / 2, laserleftblur.getHeight() / 2);
        b1.postTranslate(tx1 - laserleftblur.getWidth() / 2, ty1 - laserleftblur.getHeight() / 2);
        b2.reset();
        b2.setRotate(rnd.nextInt(360), laserrightblur.getWidth() / 2, laserrightblur.getHeight() / 2);
        b2.postTranslate(tx2 - laserrightblur.getWidth() / 2, ty2 - laserrightblur.getHeight() / 2);

        s1.reset();
        // Spot scale grows with the horizontal eye distance: eyes 180 pixels apart on a 1080-wide
        // view give 180 / 1080 * 3 = 0.5.
        float s = (x2 - x1) / (float) getWidth() * 3.f;
        s1.setScale(s,s);
        // Offsets by half the scaled size so each spot is centred on its eye.
        s1.postTranslate(ex1-laserleftspot.getWidth()*s/2.f, ey1 -laserleftspot.getHeight()*s/2.f);
        s2.reset();
        s2.setScale(s,s);
        s2.postTranslate(ex2-laserrightspot.getWidth()*s/2.f, ey2 -laserrightspot.getHeight()*s/2.f);

        // With the same 180-pixel spacing, the inner stroke is 6 and the outer is 18.
        laserInPaint.setStrokeWidth((x2 - x1) / 30.f);
        laserOutPaint.setStrokeWidth((x2 - x1) / 10.f);
        invalidate();
    }

    /**
     * Doubles the factor while both halved dimensions stay above the request, so the result is a
     * power of two. For example, 2000x1000 with a request of 100x200 gives 4, which decodes to
     * 500x250.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A source no larger than the request in both dimensions is decoded at full size.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image bounds into options without allocating pixels; the
        // second pass decodes with the computed sample factor.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

}
