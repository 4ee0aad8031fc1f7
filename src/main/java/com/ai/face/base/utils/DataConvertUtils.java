/*
 * Converts images between forms: a bitmap into NV21 bytes at a chosen size, and a camera
 * `ImageProxy` into an upright, optionally mirrored bitmap.
 */
package com.ai.face.base.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.camera.core.ImageProxy;

public final class DataConvertUtils {
    /**
     * The bitmap, scaled to width x height, as an NV21 frame: the bytes the anti-spoofing engine
     * reads.
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap, int width, int height) {
        Bitmap frame = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        // The Y plane plus one V/U pair per 2x2 block. For 640x480 that is 307200 + 2·320·240 =
        // 460800 bytes.
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                // Integer BT.601 studio-range luma, clamped to 0..255.
                nv21[y * width + x] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                // Chroma is sampled at even rows and columns only, V before U as NV21 orders them.
                if (y % 2 == 0 && x % 2 == 0) {
                    nv21[uv++] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    nv21[uv++] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * The camera frame turned upright by the sensor's rotation, mirrored when asked (front
     * camera previews).
     */
    public static Bitmap imageProxy2Bitmap(ImageProxy imageProxy, int rotationDegrees, boolean mirror) {
        Bitmap bitmap = imageProxy.toBitmap();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        if (mirror) {
            // Applied after the rotation, so the image is mirrored after it has been turned
            // upright.
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
