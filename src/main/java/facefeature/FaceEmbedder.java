/*
 * Turns face bitmaps into 192-value embeddings with a TensorFlow Lite model loaded from the
 * v3.tflite asset, and maps the squared distance between two embeddings to a similarity between 0
 * and 1. compareBitmaps scales both images to 112×112, runs extractFeatures on each, which builds
 * a [1][112][112][3] input tensor, and scores the pair with euclideanDistance. This object owns
 * the interpreter and the delegate until close.
 */
package facefeature;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import imageutil.BitmapConverter;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.nnapi.NnApiDelegate;

public final class FaceEmbedder {
    public Interpreter interpreter;
    public Interpreter.Options options;
    private NnApiDelegate nnApiDelegate;

    /**
     * Uses four threads, plus the NNAPI delegate on Android 9 (API 28) and later. If the model
     * fails to load, the error is logged and interpreter stays null.
     */
    public FaceEmbedder(AssetManager assetManager) {
        options = new Interpreter.Options();
        options.setNumThreads(4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            nnApiDelegate = new NnApiDelegate();
            options.addDelegate(nnApiDelegate);
        }
        try {
            interpreter = new Interpreter(BitmapConverter.loadModelFile(assetManager, "v3.tflite"), options);
        } catch (IOException e) {
            Log.e("open", "loadModelFile Failed:" + e.toString());
            e.printStackTrace();
        }
    }
    /***
     * 释放模型
     */
    public void close() {
        // The null checks make repeated close calls harmless.
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
        if (nnApiDelegate != null) {
            nnApiDelegate.close();
            nnApiDelegate = null;
        }
    }

    public float compareBitmaps(Bitmap bitmap1, Bitmap bitmap2) {
        int width = 112;
        int height = 112;

        Bitmap resizedBitmap1 = Bitmap.createScaledBitmap(bitmap1, width, height, true);
        Bitmap resizedBitmap2 = Bitmap.createScaledBitmap(bitmap2, width, height, true);


        float[][] embeddings = new float[2][192];
        embeddings[0] = extractFeatures(resizedBitmap1);
        embeddings[1] = extractFeatures(resizedBitmap2);


        return euclideanDistance(embeddings[0], embeddings[1]);

    }

    /**
     * Returns a similarity, not a distance: the squared distance d (no square root) earns 0.0025
     * for each of 400 steps of 0.01 that lie above d, then rounds to three decimals. Example: d =
     * 0.505 counts 350 steps, giving 0.875; d ≥ 4 gives 0, and d < 0.01 gives 1.
     */
    public float euclideanDistance(float[] embedding1, float[] embedding2) {
        float distanceSum = 0;
        for (int i = 0; i < 192; i++) {
            float diff = embedding1[i] - embedding2[i];
            distanceSum += (float) Math.pow(diff, 2);
        }
        float similarity = 0;
        for (int i = 0; i < 400; i++) {
            if (distanceSum < (i + 1) * 0.01f) {
                similarity += 0.0025f;
            }
        }
        BigDecimal bd = new BigDecimal(similarity);
        bd = bd.setScale(3, RoundingMode.HALF_UP);
        return bd.floatValue();
    }

    /**
     * Same squared distance, summed four components at a time over 192 values and mapped directly:
     * 0 at 4 or more, 1 at 0.01 or less, otherwise (400 − floor(d × 100)) × 0.0025, so d = 0.505
     * gives 0.875 as in euclideanDistance.
     */
    public float quantizedSimilarity(float[] embedding1, float[] embedding2) {
        float sum = 0;
        for (int i = 0; i < 192; i += 4) {
            sum += ((embedding1[i] - embedding2[i]) * (embedding1[i] - embedding2[i]) +
                    (embedding1[i + 1] - embedding2[i + 1]) * (embedding1[i + 1] - embedding2[i + 1]) +
                    (embedding1[i + 2] - embedding2[i + 2]) * (embedding1[i + 2] - embedding2[i + 2]) +
                    (embedding1[i + 3] - embedding2[i + 3]) * (embedding1[i + 3] - embedding2[i + 3]));
        }
        float res;
        if (sum >= 4.0f) {
            res = 0.0000f;
        } else {
            if (sum <= 0.01f) {
                res = 1.0000f;
            } else {
                int diff = (int) (sum * 100.0f);
                res = Math.min(400, 400 - diff) * 0.0025f;
            }
        }
        int val = Math.round(res * 1000f);
        return (val / 1000.0f);
    }


    /**
     * Needs a loaded interpreter; the output buffer fixes the embedding at 192 values.
     */
    public float[] extractFeatures(Bitmap bitmap) {
        int width = 112;
        int height = 112;
        Bitmap faceCut = Bitmap.createScaledBitmap(bitmap, width, height, false);
        float[][][][] input = toInputTensor(faceCut);
        float[][] outputs = new float[1][192];
        interpreter.run(input, outputs);
        return outputs[0];
    }

    /**
     * The allocated inner arrays are replaced by the result of BitmapConverter.toFloatArray, which
     * must match 112×112×3 for the model input.
     */
    public final float[][][][] toInputTensor(Bitmap bitmap) {
        int[] inputShape = new int[]{1, 112, 112, 3};

        float[][][][] inputTensor = new float[inputShape[0]][inputShape[1]][inputShape[2]][inputShape[3]];

        inputTensor[0] = BitmapConverter.toFloatArray(bitmap);

        return inputTensor;
    }



}
