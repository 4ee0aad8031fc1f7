package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.Arrays;

import synthetic.SyntheticFace;

/** Stand-in for ML Kit's Face (not served), measured by the synthetic-face rule. */
public class Face {
    private final SyntheticFace face;
    private final boolean classified;
    private final boolean contours;

    Face(SyntheticFace face, FaceDetectorOptions options) {
        this.face = face;
        this.classified = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
        this.contours = options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL;
    }

    public Rect getBoundingBox() {
        return new Rect(face.left, face.top, face.right, face.bottom);
    }

    public float getHeadEulerAngleX() {
        return face.pitch;
    }

    public float getHeadEulerAngleY() {
        return face.yaw;
    }

    public float getHeadEulerAngleZ() {
        return face.roll;
    }

    public Float getLeftEyeOpenProbability() {
        return classified ? face.leftEyeOpen : null;
    }

    public Float getRightEyeOpenProbability() {
        return classified ? face.rightEyeOpen : null;
    }

    public Float getSmilingProbability() {
        return classified ? face.smile : null;
    }

    /** The lip edges of the mouth hole; null without contour mode or for other contours. */
    public FaceContour getContour(int type) {
        int[] m = face.mouth;
        // Only the two inner-lip contours exist in this stub, each as three points along the mouth
        // hole's top or bottom edge; ML Kit gives every contour type, with more points.
        if (!contours || (type != FaceContour.UPPER_LIP_BOTTOM && type != FaceContour.LOWER_LIP_TOP)) {
            return null;
        }
        float y = type == FaceContour.UPPER_LIP_BOTTOM ? m[1] : m[3];
        return new FaceContour(Arrays.asList(new PointF(m[0], y), new PointF((m[0] + m[2]) / 2f, y), new PointF(m[2], y)));
    }
}
