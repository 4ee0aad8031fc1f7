package faceangle;

import android.graphics.PointF;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;

import java.util.List;

/**
 * Judges the motion liveness actions: 1 open mouth, 2 smile, 3 blink, 4 shake head, 5 nod.
 * ACCURACY asks for larger movements than FAST.
 */
public final class FaceAngleChecker {
    /**
     * Earlier frames kept for blink, shake and nod.
     */
    public static final int BUFFER_SIZE = 30;

    /**
     * @param frameBuffer the frames seen for this action so far; this one is added to it
     */
    @SuppressWarnings("unchecked")
    public static boolean checkAction(int action, Face face, List frameBuffer, MotionLivenessMode mode) {
        boolean accuracy = mode == MotionLivenessMode.ACCURACY;
        frameBuffer.add(face);
        if (frameBuffer.size() > BUFFER_SIZE) {
            frameBuffer.remove(0);
        }
        switch (action) {
            case 1:
                return mouthOpening(face) > (accuracy ? 0.12f : 0.08f);
            case 2:
                return probability(face.getSmilingProbability()) > (accuracy ? 0.85f : 0.7f);
            case 3:
                // Eyes closed now, after a frame with both eyes open.
                float closed = accuracy ? 0.1f : 0.2f;
                if (probability(face.getLeftEyeOpenProbability()) > closed || probability(face.getRightEyeOpenProbability()) > closed) {
                    return false;
                }
                for (Face earlier : (List<Face>) frameBuffer) {
                    if (probability(earlier.getLeftEyeOpenProbability()) > 0.6f && probability(earlier.getRightEyeOpenProbability()) > 0.6f) {
                        return true;
                    }
                }
                return false;
            case 4:
                return angleRange(frameBuffer, true) > (accuracy ? 30f : 20f);
            case 5:
                return angleRange(frameBuffer, false) > (accuracy ? 20f : 14f);
            default:
                return false;
        }
    }

    private static float probability(Float value) {
        return value == null ? 0f : value;
    }

    /**
     * The gap between the lips over the face's height.
     */
    private static float mouthOpening(Face face) {
        FaceContour upper = face.getContour(FaceContour.UPPER_LIP_BOTTOM);
        FaceContour lower = face.getContour(FaceContour.LOWER_LIP_TOP);
        if (upper == null || lower == null) {
            return 0f;
        }
        return (meanY(lower.getPoints()) - meanY(upper.getPoints())) / face.getBoundingBox().height();
    }

    private static float meanY(List<PointF> points) {
        float sum = 0;
        for (PointF p : points) {
            sum += p.y;
        }
        return sum / points.size();
    }

    /**
     * How far the head turned (yaw) or nodded (pitch) over the buffered frames, in degrees.
     */
    @SuppressWarnings("unchecked")
    private static float angleRange(List frameBuffer, boolean yaw) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (Face f : (List<Face>) frameBuffer) {
            float angle = yaw ? f.getHeadEulerAngleY() : f.getHeadEulerAngleX();
            min = Math.min(min, angle);
            max = Math.max(max, angle);
        }
        return max - min;
    }
}
