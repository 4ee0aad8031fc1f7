package com.silent.engine;

/** Stand-in for the anti-spoofing engine's face box (the maker's native library). */
public class FaceBox {
    public final int left, top, right, bottom;
    public final float confidence;

    public FaceBox(int left, int top, int right, int bottom, float confidence) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.confidence = confidence;
    }
}
