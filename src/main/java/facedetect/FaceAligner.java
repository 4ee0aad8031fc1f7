package facedetect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import imageutil.BitmapConverter;

public final class FaceAligner {
    /**
     * Rotates the image about the eyes' midpoint so that the eyes are level; the size stays.
     *
     * @param landmarks left eye, right eye, ... as x,y pairs
     */
    public static Bitmap align(Bitmap bitmap, float[] landmarks) {
        float angle = (float) Math.toDegrees(Math.atan2(landmarks[3] - landmarks[1], landmarks[2] - landmarks[0]));
        Matrix matrix = new Matrix();
        matrix.setRotate(-angle, (landmarks[0] + landmarks[2]) / 2, (landmarks[1] + landmarks[3]) / 2);
        Bitmap aligned = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(aligned).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return aligned;
    }

    /**
     * Crops the face with a margin of a quarter of its size on each side.
     */
    public static Bitmap cropFace(Bitmap bitmap, Rect face) {
        int marginX = face.width() / 4, marginY = face.height() / 4;
        return BitmapConverter.cropBitmap(bitmap, new Rect(face.left - marginX, face.top - marginY,
                face.right + marginX, face.bottom + marginY));
    }
}
