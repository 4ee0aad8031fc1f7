/*
 * Helpers for the TFLite face pipeline. They load a model asset into a direct buffer, turn a
 * bitmap into a float tensor scaled to -1..1, crop within image bounds, and cut an eye-levelled
 * face square from five landmarks.
 */
package imageutil;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import facedetect.FaceAligner;

public final class BitmapConverter {
    public static ByteBuffer loadModelFile(AssetManager assetManager, String modelName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = assetManager.open(modelName)) {
            byte[] buffer = new byte[8192];
            int n;
            // Reads in 8 KB chunks until `read` returns -1; it would also stop on a read of 0.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        // A direct buffer in native byte order, the form TFLite's `Interpreter` accepts for a
        // model.
        ByteBuffer model = ByteBuffer.allocateDirect(bytes.size()).order(ByteOrder.nativeOrder());
        model.put(bytes.toByteArray());
        // Rewound so the interpreter reads the model from position 0.
        model.rewind();
        return model;
    }

    /**
     * @return [height][width][r, g, b], each scaled from 0..255 to -1..1
     */
    public static float[][][] toFloatArray(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        float[][][] out = new float[height][width][3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                // For example, 255 maps to 1, 0 maps to -1, and 128 maps to about 0.004.
                out[y][x][0] = (((p >> 16) & 0xFF) - 127.5f) / 127.5f;
                out[y][x][1] = (((p >> 8) & 0xFF) - 127.5f) / 127.5f;
                out[y][x][2] = ((p & 0xFF) - 127.5f) / 127.5f;
            }
        }
        return out;
    }

    /**
     * Crops the part of rect that lies inside the bitmap.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        Rect crop = new Rect(rect);
        // `intersect` clips the copy to the bitmap's bounds. When the rect has no overlap with the
        // bitmap, the result is null, and `FaceAligner.cropFace` returns that null as it is.
        if (!crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    /**
     * The aligned face crop that FaceEmbedder compares: eyes levelled, then a square about the
     * eyes and mouth, its side about the face's height.
     */
    public static Bitmap convert(Bitmap bitmap, float[] landmarks) {
        Bitmap aligned = FaceAligner.align(bitmap, landmarks);
        // Indices 0–3 are the two eyes and 6–9 the two mouth corners, in the landmark order
        // `FaceInfo` documents.
        float eyeX = (landmarks[0] + landmarks[2]) / 2, eyeY = (landmarks[1] + landmarks[3]) / 2;
        float mouthX = (landmarks[6] + landmarks[8]) / 2, mouthY = (landmarks[7] + landmarks[9]) / 2;
        float eyeToMouth = (float) Math.hypot(mouthX - eyeX, mouthY - eyeY);
        // For example, eyes at (100,100) and the mouth midpoint at (100,150) give `eyeToMouth` 50,
        // `centerY` 115 and `half` 78. The crop is then (22,37)–(178,193), 156 pixels on a side.
        float centerY = eyeY + 0.3f * eyeToMouth, half = 1.56f * eyeToMouth;
        return cropBitmap(aligned, new Rect(Math.round(eyeX - half), Math.round(centerY - half),
                Math.round(eyeX + half), Math.round(centerY + half)));
    }
}
