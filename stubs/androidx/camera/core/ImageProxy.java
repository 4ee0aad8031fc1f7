package androidx.camera.core;

import android.graphics.Bitmap;

/** Stand-in for CameraX's ImageProxy (not served): one camera frame. */
public interface ImageProxy {
    int getWidth();

    int getHeight();

    Bitmap toBitmap();
}
