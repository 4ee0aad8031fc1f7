package facedetect;

import android.graphics.Rect;

/**
 * One detected face: its box, its score and five landmarks (left eye, right eye, nose, left and
 * right mouth corner) as x,y pairs.
 */
public class FaceInfo {
    private float left, top, right, bottom;
    private final float score;
    private final float[] landmarks;

    public FaceInfo(float left, float top, float right, float bottom, float score, float[] landmarks) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.score = score;
        this.landmarks = landmarks;
    }

    /**
     * Makes the box a square about its centre, its side the longer edge.
     */
    public void calibrate() {
        float centerX = (left + right) / 2, centerY = (top + bottom) / 2;
        float half = Math.max(right - left, bottom - top) / 2;
        left = centerX - half;
        right = centerX + half;
        top = centerY - half;
        bottom = centerY + half;
    }

    /**
     * Clamps the box to an image of this size.
     */
    public void setImageSize(int width, int height) {
        left = Math.max(0, left);
        top = Math.max(0, top);
        right = Math.min(width, right);
        bottom = Math.min(height, bottom);
    }

    public Rect transform2Rect() {
        return new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    public float getScore() {
        return score;
    }

    public float[] getLandmarks() {
        return landmarks;
    }
}
