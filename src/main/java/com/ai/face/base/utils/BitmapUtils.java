package com.ai.face.base.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {
    /**
     * Saves as PNG when the path ends in .png, else as JPEG.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(format, 95, out);
        } catch (IOException e) {
            Log.e("BitmapUtils", "Save Error: " + e);
        }
    }

    /**
     * Scales a small image up to a width of 432, keeping its aspect.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        int height = Math.round(bitmap.getHeight() * 432f / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, 432, height, true);
    }

    /**
     * Pads the image to a square with black, the image centred.
     */
    public static Bitmap toSquareBitmap(Bitmap bitmap) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(square);
        canvas.drawARGB(255, 0, 0, 0);
        canvas.drawBitmap(bitmap, (side - bitmap.getWidth()) / 2f, (side - bitmap.getHeight()) / 2f, null);
        return square;
    }
}
