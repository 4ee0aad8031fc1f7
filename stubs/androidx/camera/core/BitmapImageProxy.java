package androidx.camera.core;

import android.graphics.Bitmap;

/** Stand-in camera frame: an ImageProxy that wraps a Bitmap, as the sensor delivered it. */
public class BitmapImageProxy implements ImageProxy {
    private final Bitmap bitmap;

    public BitmapImageProxy(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public Bitmap toBitmap() {
        return bitmap;
    }
}
