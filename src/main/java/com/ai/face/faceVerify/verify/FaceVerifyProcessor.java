/*
 * Verifies a face frame by frame. Each frame's face is cropped, detected again, aligned by its
 * landmarks and compared with the builder's base bitmap. The best similarity since the last reset
 * is kept in maxScore. Once it beats faceScoreThreshold and liveness has passed, a match result is
 * sent. If the threshold is not reached within the compare duration, counted from the first
 * compared frame, a failure result is sent instead.
 */
package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;

import com.ai.face.lib.R;

import facedetect.FaceAligner;
import facedetect.FaceInfo;
import app.deviceutil.LogUtil;
import imageutil.BitmapConverter;

import java.util.List;

public final class FaceVerifyProcessor extends VerifyProcess {
    /**
     * Best similarity over the frames since the last reset, so one good frame keeps the threshold
     * met.
     */
    public float maxScore = 0f;
    public FaceVerifyProcessor(FaceProcessBuilder builder) {
        super(builder);
    }

    @Override
    public void reset() {
        super.reset();
        // Clears the best score with the rest of the state, so a new session starts from zero.
        maxScore = 0f;
    }

    @Override
    public void processFrame(Bitmap frame, FaceInfo info) {
        //裁剪人脸
        Bitmap croppedBitmap = FaceAligner.cropFace(frame, info.transform2Rect());
        // 2. 人脸检测
        List<FaceInfo> infos = faceDetector.detectFaces(croppedBitmap, minFaceSize + 35);
        if (infos.isEmpty()) {
            LogUtil.logDebug("AI", context.getString(R.string.face_detect_failed_after_align));
            return;
        }
        FaceInfo detectInfo = infos.get(0);
        detectInfo.calibrate();
        // The landmarks come from detection on the crop, so the image size must be the crop's
        // size, not the frame's.
        detectInfo.setImageSize(croppedBitmap.getWidth(), croppedBitmap.getHeight());
        // 3. 图像预处理，裁剪人脸
        Bitmap clipBitmap = BitmapConverter.convert(croppedBitmap, detectInfo.getLandmarks());
        if (builder.getBaseBitmap() == null) {
            callback.onFailed(-6, context.getString(R.string.no_base_face_bitmap));
            return;
        }
        // The timer starts at the first frame that reaches comparison, so frames rejected above do
        // not use up the compare duration.
        if (spoofCheckTime==0){
            spoofCheckTime = System.currentTimeMillis();
        }
        // 4. 人脸比对
        float similarity = faceEmbedder.compareBitmaps(builder.getBaseBitmap(), clipBitmap);
        if (similarity > maxScore) {
            maxScore = similarity;
        }
        if (callback != null) {
            if (maxScore > faceScoreThreshold) {
                // livenessDone lets the result fire at most once until reset; while liveness has
                // not passed, later frames try again.
                if (!livenessDone) {
                    if (livenessPassed) {
                        livenessDone = true;
                        callback.onVerifyMatched(true, maxScore, liveScore, lastBitmap);
                    }
                }
            }else {
                if (System.currentTimeMillis()-spoofCheckTime>builder.getCompareDurationTime()){
                    if (!livenessDone) {
                        livenessDone = true;
                        // A failure reports this frame's similarity, not maxScore.
                        callback.onVerifyMatched(false, similarity, liveScore, lastBitmap);
                    }
                }else if (System.currentTimeMillis()-spoofCheckTime>2000&&builder.getCompareDurationTime()>4888){
                    callback.onProcessTips(-4);
                }
            }
        }
    }
}
