package com.silent.engine;

import android.content.res.AssetManager;

/**
 * Stand-in for the maker's native silent anti-spoofing engine. detectLive reads an NV21 frame
 * and scores the colour inside the face box: a grey print (no chroma) scores near 0, a
 * coloured face near 1.
 */
public class AntiSpoofingEngine {
    private boolean ready;

    public AntiSpoofingEngine(AssetManager assetManager) {
    }

    public boolean init() {
        ready = true;
        return true;
    }

    public float detectLive(byte[] nv21, int width, int height, int orientation, FaceBox box) {
        if (!ready) {
            return 0f;
        }
        int x0 = Math.max(0, box.left), y0 = Math.max(0, box.top);
        int x1 = Math.min(width, box.right), y1 = Math.min(height, box.bottom);
        double chroma = 0;
        int n = 0;
        for (int y = y0; y < y1; y += 2) {
            for (int x = x0; x < x1; x += 2) {
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (nv21[uv] & 0xFF) - 128, u = (nv21[uv + 1] & 0xFF) - 128;
                chroma += Math.sqrt(u * u + v * v);
                n++;
            }
        }
        return n == 0 ? 0f : (float) (1 - Math.exp(-chroma / n / 8));
    }

    public void destroy() {
        ready = false;
    }
}
