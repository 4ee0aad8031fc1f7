package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.tensorflow.lite.nnapi.NnApiDelegate;

import synthetic.SyntheticFace;

/**
 * Stand-in for TensorFlow Lite's Interpreter, whose served builds carry only Android native
 * libraries. The model buffer names the model it stands for ("face-detection" or
 * "face-embedding"); outputs are computed from the input image:
 * <ul>
 * <li>face-embedding: input [1][112][112][3] pixels scaled to -1..1 (centred on 0), output
 * [1][192]: the face pooled to 8x8 cells of 3 colours, L2-normalised.</li>
 * <li>face-detection: input [1][h][w][3] likewise, output [1][n][15]: per face left, top,
 * right, bottom, score and the five landmarks, by the synthetic-face rule; unused rows are 0.</li>
 * </ul>
 */
public final class Interpreter {
    private final boolean detection;

    public Interpreter(ByteBuffer model, Options options) {
        byte[] bytes = new byte[model.remaining()];
        model.duplicate().get(bytes);
        detection = new String(bytes, StandardCharsets.UTF_8).contains("face-detection");
    }

    public void run(Object input, Object output) {
        float[][][] image = ((float[][][][]) input)[0];
        if (detection) {
            detect(image, ((float[][][]) output)[0]);
        } else {
            embed(image, ((float[][]) output)[0]);
        }
    }

    private static void detect(float[][][] image, float[][] rows) {
        int h = image.length, w = image[0].length;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float[] c = image[y][x];
                pixels[y * w + x] = 0xFF000000 | byteOf(c[0]) << 16 | byteOf(c[1]) << 8 | byteOf(c[2]);
            }
        }
        List<SyntheticFace> faces = SyntheticFace.find(pixels, w, h);
        for (int i = 0; i < rows.length && i < faces.size(); i++) {
            SyntheticFace f = faces.get(i);
            rows[i][0] = f.left;
            rows[i][1] = f.top;
            rows[i][2] = f.right;
            rows[i][3] = f.bottom;
            rows[i][4] = f.score;
            System.arraycopy(f.landmarks, 0, rows[i], 5, 10);
        }
    }

    private static int byteOf(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 127.5f + 127.5f)));
    }

    private static void embed(float[][][] image, float[] out) {
        int cell = image.length / 8;
        for (int cy = 0; cy < 8; cy++) {
            for (int cx = 0; cx < 8; cx++) {
                for (int c = 0; c < 3; c++) {
                    float sum = 0;
                    for (int y = cy * cell; y < (cy + 1) * cell; y++) {
                        for (int x = cx * cell; x < (cx + 1) * cell; x++) {
                            sum += image[y][x][c];
                        }
                    }
                    out[(cy * 8 + cx) * 3 + c] = sum / (cell * cell);
                }
            }
        }
        double norm = 0;
        for (int i = 0; i < 192; i++) {
            norm += out[i] * out[i];
        }
        float scale = norm > 0 ? (float) (1 / Math.sqrt(norm)) : 0;
        for (int i = 0; i < 192; i++) {
            out[i] *= scale;
        }
    }

    public void close() {
    }

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options addDelegate(NnApiDelegate delegate) {
            return this;
        }
    }
}
