/*
 * Reads the image twice: a bounds-only pass picks a power-of-two sample size, then a second pass
 * decodes at that size. CropView fits the bitmap into the view and keeps a square crop rectangle
 * in view coordinates. On OK, onClick asks CropView to convert that square back to bitmap pixels,
 * cuts it from the source, and scales it down when it is larger than the avatar size.
 */
package com.belrito.android.common.cropping;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrito.android.common.activity.ActivityBase;
import com.belrito.android.utils.Log;

import java.io.InputStream;

import org.belrito.android.R;

/**
 * Crops the image given as the intent's data to a square avatar. The user drags the square (or its
 * lower right corner to resize it); OK returns the square, at most AVATAR_SIZE pixels wide, as the
 * Bitmap extra "cropped_bitmap". An image that cannot be read ends with result RESULT_FAILED.
 */
public class CropImageActivity extends ActivityBase implements View.OnClickListener {
    private static final String TAG = Log.getTagClient(CropImageActivity.class);

    public static final String EXTRA_CROPPED_BITMAP = "cropped_bitmap";
    /**
     * A custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_FAILED = -7;

    private static final int AVATAR_SIZE = 192;
    /** Larger images are sampled down to about this size when read. */
    private static final int MAX_SOURCE_SIZE = 1024;

    private Bitmap source;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadBitmap returns null for a missing URI or a read failure, so the view is set up only
        // with a bitmap, which CropView's size and crop code needs.
        source = loadBitmap(getIntent().getData());
        if (source == null) {
            setResult(RESULT_FAILED);
            finish();
            return;
        }
        setContentView(R.layout.crop_image);
        cropView = (CropView) findViewById(R.id.crop_view);
        cropView.setBitmap(source);
        findViewById(R.id.crop_ok).setOnClickListener(this);
        findViewById(R.id.crop_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.crop_ok) {
            Rect crop = cropView.getCropRect();
            // getCropRect clamps the square to lie inside the source, as createBitmap requires.
            Bitmap cropped = Bitmap.createBitmap(source, crop.left, crop.top, crop.width(), crop.height());
            // The crop is square, so checking the width is enough; smaller crops are returned at
            // their own size, not scaled up.
            if (cropped.getWidth() > AVATAR_SIZE) {
                cropped = Bitmap.createScaledBitmap(cropped, AVATAR_SIZE, AVATAR_SIZE, true);
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_CROPPED_BITMAP, cropped));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap loadBitmap(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sample = 1;
            // Integer division; for a 4000x3000 image, 4000/2=2000 ≥ 1024 gives 2, then
            // 4000/4=1000 stops, so about 2000x1500 is decoded. Images under 2048 on their longer
            // side keep sample 1.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SOURCE_SIZE) {
                sample *= 2;
            }
            // Fresh options turn off inJustDecodeBounds, so this pass decodes pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + uri, e);
            return null;
        }
    }

    /**
     * Shows the bitmap fitted to the view, with the crop square outlined on top.
     */
    public static class CropView extends View {
        /**
         * Used both as the touch radius around the lower right corner and as the minimum crop
         * side, in view pixels.
         */
        private static final float HANDLE = 48f;

        private Bitmap bitmap;
        private final RectF imageRect = new RectF();
        private final RectF cropRect = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float lastX, lastY;
        private boolean resizing;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            paint.setColor(0xFFFFFFFF);
        }

        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            requestLayout();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fits the bitmap inside the view: a 2000x1500 bitmap in a 1080x1200 view gives scale
            // min(0.54, 0.8)=0.54, so the image is 1080x810 with 195 px above and below.
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float iw = bitmap.getWidth() * scale, ih = bitmap.getHeight() * scale;
            imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
            // The starting square is 80% of the shorter displayed side, centred, e.g. 648 px for
            // 1080x810.
            float side = Math.min(iw, ih) * 0.8f;
            cropRect.set(imageRect.centerX() - side / 2, imageRect.centerY() - side / 2,
                    imageRect.centerX() + side / 2, imageRect.centerY() + side / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, imageRect, null);
                canvas.drawRect(cropRect, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The mode is chosen only at touch-down: resize when within HANDLE of the
                    // lower right corner on both axes, otherwise move.
                    resizing = Math.abs(x - cropRect.right) < HANDLE && Math.abs(y - cropRect.bottom) < HANDLE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (resizing) {
                        // Stays square, at least HANDLE wide and inside the image.
                        float side = Math.max(cropRect.width() + Math.max(x - lastX, y - lastY), HANDLE);
                        // Grows by the larger of the two finger deltas, and is capped by the room
                        // left to the image's right and bottom edges, since left and top stay
                        // fixed.
                        side = Math.min(side, Math.min(imageRect.right - cropRect.left, imageRect.bottom - cropRect.top));
                        cropRect.right = cropRect.left + side;
                        cropRect.bottom = cropRect.top + side;
                    } else {
                        // The lower bound stops the square leaving the image on the left or top,
                        // the upper bound on the right or bottom; with 10 px free on the right, a
                        // 30 px drag moves only 10.
                        float dx = Math.max(imageRect.left - cropRect.left, Math.min(x - lastX, imageRect.right - cropRect.right));
                        float dy = Math.max(imageRect.top - cropRect.top, Math.min(y - lastY, imageRect.bottom - cropRect.bottom));
                        cropRect.offset(dx, dy);
                    }
                    invalidate();
                    break;
            }
            // Updated on every event, including DOWN, so the first MOVE measures from the touch
            // point.
            lastX = x;
            lastY = y;
            // Returning true keeps the gesture's later events coming to this view.
            return true;
        }

        /**
         * The crop square in bitmap pixels.
         */
        Rect getCropRect() {
            // Inverse of the fit scale; 2000/1080 ≈ 1.85, so a 648 px square becomes about 1200
            // bitmap pixels.
            float scale = bitmap.getWidth() / imageRect.width();
            int left = Math.max(0, Math.round((cropRect.left - imageRect.left) * scale));
            int top = Math.max(0, Math.round((cropRect.top - imageRect.top) * scale));
            // Rounding can push the square past the bitmap edge, so the side is capped by the room
            // left from left and top, and kept at least 1 so createBitmap is never given a zero
            // size.
            int side = Math.max(1, Math.min(Math.round(cropRect.width() * scale),
                    Math.min(bitmap.getWidth() - left, bitmap.getHeight() - top)));
            return new Rect(left, top, left + side, top + side);
        }
    }
}
