package facedetect;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import org.tensorflow.lite.Interpreter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import imageutil.BitmapConverter;

/**
 * Face detection with the TFLite model in the assets. Each output row holds a face's box,
 * score and landmarks; rows with no score are empty.
 */
public class FaceDetector2 {
    public static final int MAX_FACES = 10;
    public Interpreter interpreter;

    public FaceDetector2(AssetManager assetManager) {
        try {
            interpreter = new Interpreter(BitmapConverter.loadModelFile(assetManager, "face_detector.tflite"), new Interpreter.Options());
        } catch (IOException e) {
            Log.e("open", "loadModelFile Failed:" + e.toString());
        }
    }

    /**
     * @param minFaceSize faces narrower than this many pixels are dropped
     * @return the faces found, an empty list for none
     */
    public List<FaceInfo> detectFaces(Bitmap bitmap, int minFaceSize) {
        float[][][][] input = new float[][][][]{BitmapConverter.toFloatArray(bitmap)};
        float[][][] output = new float[1][MAX_FACES][15];
        interpreter.run(input, output);
        List<FaceInfo> faces = new ArrayList<>();
        for (float[] row : output[0]) {
            if (row[4] > 0 && row[2] - row[0] >= minFaceSize) {
                faces.add(new FaceInfo(row[0], row[1], row[2], row[3], row[4], Arrays.copyOfRange(row, 5, 15)));
            }
        }
        return faces;
    }
}
