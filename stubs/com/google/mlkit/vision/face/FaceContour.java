/*
 * Holds only a contour's points and two lip types, unlike ML Kit, which also has face, eye,
 * eyebrow, nose and cheek contours.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

/** Stand-in for ML Kit's FaceContour (not served). */
public class FaceContour {
    public static final int UPPER_LIP_BOTTOM = 11;
    public static final int LOWER_LIP_TOP = 12;

    private final List<PointF> points;

    FaceContour(List<PointF> points) {
        this.points = points;
    }

    public List<PointF> getPoints() {
        return points;
    }
}
