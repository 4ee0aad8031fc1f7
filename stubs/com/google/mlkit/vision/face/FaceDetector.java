package com.google.mlkit.vision.face;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

import synthetic.SyntheticFace;

/**
 * Stand-in for ML Kit's face detector (not served): finds faces by the synthetic-face rule and
 * hands them back in a real, completed Task; after close() the Task fails.
 */
public class FaceDetector {
    private final FaceDetectorOptions options;
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        }
        Bitmap bitmap = image.bitmap;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        List<Face> faces = new ArrayList<>();
        for (SyntheticFace face : SyntheticFace.find(pixels, w, h)) {
            if (face.right - face.left >= options.minFaceSize * w) {
                faces.add(new Face(face, options));
            }
        }
        return Tasks.forResult(faces);
    }

    public void close() {
        closed = true;
    }
}
