package com.google.mlkit.vision.face;

/** Stand-in for ML Kit's FaceDetection (not served). */
public final class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
