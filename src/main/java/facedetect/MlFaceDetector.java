/*
 * Holds one process-wide ML Kit face detector, created lazily by getInstance with contours and
 * classification (eye-open probabilities) enabled and a minimum face size of 0.3. The mode
 * argument matters only when the instance is first created; release closes the detector and clears
 * the instance, so the next getInstance builds a new one.
 */
package facedetect;

import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

public class MlFaceDetector {
    public static  MlFaceDetector instance = null;
    public final FaceDetector detector;
    public MlFaceDetector(int performanceMode) {
        FaceDetectorOptions options =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(performanceMode)
                        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .setMinFaceSize(0.3f)
                        .build();
        detector = FaceDetection.getClient(options);
    }

    public static MlFaceDetector getInstance(int performanceMode) {
        if (instance == null) {
            instance = new MlFaceDetector(performanceMode);

        }
        return instance;
    }

    public FaceDetector getDetector() {
        return detector;
    }

    public void release(){
        if (detector != null){
            detector.close();
        }
        instance= null;
    }
}
