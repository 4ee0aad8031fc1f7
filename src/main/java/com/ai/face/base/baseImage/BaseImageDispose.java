/*
 * Turns a stream of camera bitmaps into one cropped face image with a liveness score, reporting
 * progress through a BaseImageCallBack. Each dispose call runs processFrame, which needs exactly
 * one face from FaceDetector2, then feeds frames to a background anti-spoofing check until its
 * best score exceeds 0.8. After liveness has passed, the face is cropped and sent to the ML Kit
 * detector, whose asynchronous result goes to checkFacePose for eye and head-angle limits that
 * must hold for 1.5 seconds. The isDisposing, completed, livenessPassed and timer fields carry
 * state between frames; retry resets them so the same instance can capture again.
 */
package com.ai.face.base.baseImage;

import fileutil.FileHelper;
import config.VerifyConfig;
import facedetect.FaceDetector2;
import facedetect.FaceInfo;

import facedetect.MlFaceDetector;

import imageutil.BitmapConverter;

import app.deviceutil.LogUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import androidx.annotation.Keep;

import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.silent.engine.AntiSpoofingEngine;
import com.silent.engine.FaceBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 传入 一张bitmap --》  回调一张剪切后的 人脸bitmap和质量评分 和提示
 * 使用方法：
 * 对象： BaseImageDispose imageDispose = new BaseImageDispose(context, callBack);
 * 传入bitmap :  imageDispose.dispose(bitmap);
 * 释放资源: release
 * 重新检测  retry
 */
public class BaseImageDispose {
    public static final String TAG = "BaseImageDispose";
    /**
     * The modes only select the pose limits in checkFacePose: EASY allows the widest angles and
     * the lowest eye-open probability, ACCURATE the tightest.
     */
    public static  final @Keep int PERFORMANCE_MODE_EASY = 0; // 简单
    public static  final @Keep int PERFORMANCE_MODE_FAST = 1; // 正常
    public static  final @Keep int PERFORMANCE_MODE_ACCURATE = 2; // 精确
    public FaceDetector2 faceDetector = null;
    public BaseImageCallBack callBack;
    /**
     * True while a frame is in flight, from processFrame through the asynchronous ML Kit callback;
     * dispose drops incoming frames while it is set, and clearing it lets the next frame in.
     */
    public boolean isDisposing = false;
    /**
     * Set when onCompleted has fired; dispose then ignores all frames until retry clears it.
     */
    public boolean completed = false;
    public Context context;
    public boolean livenessEnabled = true;
    public boolean engineReady = false;
    public AntiSpoofingEngine antiSpoofingEngine;
    /**
     * Keeps at most one anti-spoofing thread running; frames arriving while it is true skip the
     * liveness check.
     */
    public volatile boolean liveCheckRunning = false;
    /**
     * Start of the current 2-second liveness window, set by processFrame on the first face frame
     * when zero; 0 means no window is open.
     */
    public long startTime =0;
    /**
     * Written by the liveness thread and read by processFrame on the caller's thread; once true,
     * frames go on to cropping and pose checks.
     */
    public volatile boolean livenessPassed = false;
    public Bitmap pendingBitmap;
    /**
     * Highest anti-spoofing score seen since the last retry, passed to onCompleted;
     * reSetAliveCheck leaves it unchanged.
     */
    public float bestLiveScore = 0.0123f;
    /**
     * 提升筛选的高质量照片的准度，可以使用过程中判断一些人脸角度。
     */
    public long poseStartTime = 0;
    /**
     * Size of the last full frame, set by processFrame; its shorter side is the reference for both
     * small-face checks.
     */
    public int imageHeight =1;
    public int imageWidth = 1;
    /**
     * Always requested in ACCURATE mode, so performanceMode changes only the limits in
     * checkFacePose; if the singleton already exists it is reused with whatever mode it was built
     * with.
     */
    public final MlFaceDetector mlFaceDetector = MlFaceDetector.getInstance(PERFORMANCE_MODE_ACCURATE);
    public int performanceMode = PERFORMANCE_MODE_ACCURATE;

    public void setDisposing(boolean disposing) {
        isDisposing = disposing;
    }


    public BaseImageDispose(Context context, BaseImageCallBack callBack){
            this(context);
            this.callBack = callBack;
    }

    /**
     * @param performanceMode PERFORMANCE_MODE_EASY 简单模式  PERFORMANCE_MODE_ACCURATE 复杂模式 PERFORMANCE_MODE_FAST 正常模式
     */
    public BaseImageDispose(Context context,int performanceMode,BaseImageCallBack baseImageCallBack){
        this(context);
        this.callBack = baseImageCallBack;
        this.performanceMode = performanceMode;
    }
    /**
     * If FaceDetector2 fails to load, the error is only logged and faceDetector stays null.
     */
    public BaseImageDispose(Context context){
        this.context = context;
        try {

            faceDetector = new FaceDetector2(context.getAssets());
        } catch (Exception ex) {
            Log.e("faceAi", ex.toString());
        }
        // Needs context, assigned above, to read the model assets.
        initAntiSpoofing();
        VerifyConfig.getInstance(context).updateConfig(context,true, MotionLivenessType.NONE); //静默
    }

    /**
     * Full reset for a new capture, including completed and bestLiveScore, so dispose accepts
     * frames again and liveness must be earned again.
     */
    public void retry() {
        this.completed = false;
        this.livenessPassed= false;
        this.isDisposing =false;
        this.poseStartTime = 0;
        this.startTime = 0;
        bestLiveScore = 0.0123f;
    }

    /**
     * Restarts only the liveness stage; completed, poseStartTime and bestLiveScore are kept, so a
     * kept best score above 0.8 passes again on the next check.
     */
    public void reSetAliveCheck() {
        livenessPassed = false;
        startTime =0;
        isDisposing = false;
    }

    /**
     * engineReady records whether the engine's init succeeded; runLivenessCheck does nothing while
     * it is false.
     */
    public final void initAntiSpoofing() {
        if (!livenessEnabled) return;

        antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
        engineReady = antiSpoofingEngine.init();
    }


    /**
     * Scores one frame against the face box on a new thread and keeps the best score; a best score
     * above 0.8 sets livenessPassed. Otherwise, once more than 2000 ms have passed since
     * startTime, it reports NOT_REAL_HUMAN and clears startTime. Example: scores 0.5 then 0.85
     * pass on the second checked frame, while scores stuck at 0.6 report NOT_REAL_HUMAN roughly
     * every two seconds of face frames.
     */
    public void runLivenessCheck(Bitmap frameBmp,int previewWidth,int previewHeight,Rect facebounds){
        if (!engineReady || liveCheckRunning || livenessPassed) return;

        // Set before the thread starts so a second call in the meantime cannot launch another; the
        // finally block clears it even when scoring throws.
        liveCheckRunning = true;
        new Thread(() -> {
            try {
                    byte[] frameBytes = DataConvertUtils.bitmap2Bytes(frameBmp, previewWidth, previewHeight);
                    FaceBox faceBox = new FaceBox(facebounds.left,facebounds.top,facebounds.right,facebounds.bottom,0);
                float liveScore = antiSpoofingEngine.detectLive(frameBytes,previewWidth,previewHeight,0,faceBox);
                if (liveScore > bestLiveScore){
                    bestLiveScore = liveScore;
                }
                LogUtil.logDebug("Silent", "Silent Value: " + liveScore);
                if (bestLiveScore > 0.8) {
                    livenessPassed = true;
                }else{
                    if (System.currentTimeMillis()-startTime > 2000){
                        startTime = 0; // not live: the next face frame starts a new 2 s window
                        // This callback runs on the worker thread, not on the caller's thread.
                        callBack.onProcessTips(BaseImageCallBack.NOT_REAL_HUMAN); //进行告知 非真人
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Liveness check error: " + e);
            } finally {
                liveCheckRunning = false;
            }

        }).start();
    }
    /**
     * Per-frame entry point; frames are dropped while one is in flight or after completion, so
     * callers may push every camera frame.
     */
    public void dispose(Bitmap frameBmp) {

        if (isDisposing || completed) {
            return;
        }

        processFrame(frameBmp);

    }

    /**
     * Closes the shared ML Kit detector and clears its singleton; the anti-spoofing engine and
     * FaceDetector2 are not touched here.
     */
    public void release(){
        mlFaceDetector.release();

    }

    /**
     * The image is scaled to 222×222 and written as JPEG at quality 100 to fileName under
     * savePath; write errors are only logged.
     */
    public void saveBaseImage(Bitmap baseImage,String savePath,String fileName,int size){
        if (baseImage == null) return;
       Bitmap saveBitmap =  Bitmap.createScaledBitmap(baseImage,222,222,true);
        if (saveBitmap == null) return;
            FileHelper fileHelper = new FileHelper(savePath);
            File file = fileHelper.getFile(fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (IOException e) {
                Log.e("Save Base Image", "Save Error： " + e.toString());
            }
    }


    /**
     * 已废弃
     * @param srcBitmap  原始图片
     */
    @Deprecated
    public Bitmap cropFaceBitmapDeprecated(Bitmap srcBitmap) {
        if (srcBitmap == null) {
            return null;
        }

        // Same single-face steps as processFrame, but returns the crop at once with no liveness or
        // pose checks; null means no face or several faces.
        List<FaceInfo> faceInfos = faceDetector.detectFaces(srcBitmap,188);
        if (faceInfos.isEmpty()) {
            if (callBack !=null){
                callBack.onProcessTips(BaseImageCallBack.NO_FACE);
            }
            Log.e("Add Face", "No face detected");
            isDisposing = false;
            return null;
        }
        if (faceInfos.size() > 1) {
            if (callBack !=null){
                callBack.onProcessTips(BaseImageCallBack.MANY_FACE);
            }
            Log.e("Add Face", "Too many Faces ");
            isDisposing = false;
            return null;
        }

        FaceInfo faceInfo = faceInfos.get(0);
        faceInfo.calibrate();
        faceInfo.setImageSize(srcBitmap.getWidth(), srcBitmap.getHeight());
        Rect faceBounds = faceInfo.transform2Rect();
        return BitmapConverter.cropBitmap(srcBitmap, faceBounds);
    }


    /**
     * Rejects crops narrower than 188 px or narrower than a quarter of the frame's shorter side: a
     * 250 px crop from a 1080×1920 frame gives 1000 < 1080 and reports SMALL_FACE. Otherwise the
     * crop is kept in pendingBitmap and analysed by ML Kit, and isDisposing stays true until a
     * listener finishes.
     */
    public final void detectFaceAsync(Bitmap rgb) {
        if (mlFaceDetector.getDetector() == null) {
            LogUtil.logVerbose("Silent","faceDetector == null");
            return;
        }
        int minSide = Math.min(imageWidth, imageHeight);
        if (rgb.getWidth() < 188 || rgb.getWidth() * 4 < minSide) {
                callBack.onProcessTips(BaseImageCallBack.SMALL_FACE);
                isDisposing = false;
            return;
        }
        this.pendingBitmap = rgb;
        InputImage image = InputImage.fromBitmap(rgb,0);
        mlFaceDetector.getDetector()
                .process(image)
                .addOnSuccessListener(faces -> checkFacePose(faces))
                .addOnFailureListener(e -> {
                    if (callBack !=null){
                        // A detector failure is reported with tip code 10 and the frame is
                        // released.
                        callBack.onProcessTips(10);
                    }
                    LogUtil.logVerbose("Silent", "G Face error:" + e.getMessage());
                    isDisposing = false;
                });
    }

    /**
     * Runs from ML Kit's success listener. Only the first detected face is checked, in the order
     * eyes, yaw, roll, pitch; the first failing check sends its tip, resets the pose timer and
     * releases the frame.
     */
    public final void checkFacePose(List<Face> faces) {

         float yawMin = -7.0f;
         float yawMax = 7.0f;
         float pitchMax = 8.0f;
         float pitchMin = -8.0f;
         float rollMin = -4.5f;
         float rollMax = 4.5f;
         float eyeMin = 0.25f;
        if (performanceMode == PERFORMANCE_MODE_FAST) {
            yawMin = -11.0f;
            yawMax = 11.0f;
            pitchMax = 12.0f;
            pitchMin = -12.0f;
            rollMin = -6.6f;
            rollMax = 6.6f;
            eyeMin = 0.19f;
        }
        // The defaults above are the ACCURATE limits. Example: a yaw of 9° fails in ACCURATE
        // (limit 7) with tip 31 but passes in FAST (11) and EASY (19).
        if (performanceMode == PERFORMANCE_MODE_EASY) {
            yawMin = -19.0f;
            yawMax = 19.0f;
            pitchMax = 20.0f;
            pitchMin = -20.0f;
            rollMin = -10.0f;
            rollMax = 10f;
            eyeMin = 0.15f;
        }

        // An empty result releases the frame without any tip.
        if (faces.isEmpty()) {
            isDisposing = false;
            return;
        }

        Face face = faces.get(0);

        // A missing eye-open probability counts as 0, so it always fails the eye check with tip
        // 36.
        float leftEyeOpenProbability = face.getLeftEyeOpenProbability() == null ? 0 : face.getLeftEyeOpenProbability();
        float rightEyeOpenProbability = face.getRightEyeOpenProbability() == null ? 0 : face.getRightEyeOpenProbability();

        if (leftEyeOpenProbability < eyeMin || rightEyeOpenProbability < eyeMin) {
            callBack.onProcessTips(36);
            poseStartTime = 0;
            isDisposing = false;
            return;
        }

        LogUtil.logDebug(TAG,"左右检测:  "  + face.getHeadEulerAngleY());
        // Yaw is the Y Euler angle: below yawMin sends 32, above yawMax sends 31.
        if (face.getHeadEulerAngleY() < yawMin ) {
            //请正向
            callBack.onProcessTips(32);
            poseStartTime = 0;
            isDisposing = false;
            return;
        }
        if (face.getHeadEulerAngleY() >yawMax) {
            callBack.onProcessTips(31);
            poseStartTime = 0;
            isDisposing = false;
            return;
        }


        LogUtil.logDebug(TAG,"歪头检测:  "  + face.getHeadEulerAngleZ());
        // Roll is the Z Euler angle; leaving either limit sends 35.
        if (face.getHeadEulerAngleZ() < rollMin ) {
            //请正向
            callBack.onProcessTips(35);
            poseStartTime = 0;
            isDisposing = false;
            return;
        }
        if (face.getHeadEulerAngleZ() >rollMax) {
            callBack.onProcessTips(35);
            poseStartTime = 0;
            isDisposing = false;
            return;
        }

        LogUtil.logDebug(TAG,"上下点头:  "  + face.getHeadEulerAngleX());

        // Pitch is the X Euler angle: below pitchMin sends 34, above pitchMax sends 33.
        if (face.getHeadEulerAngleX() < pitchMin) {
            //请正向
            callBack.onProcessTips(34);
            poseStartTime = 0;
            isDisposing = false;
            return;
        }
        if (face.getHeadEulerAngleX() > pitchMax) {
            callBack.onProcessTips(33);
            poseStartTime = 0;
            isDisposing = false;
            return;
        }
        // Tip 30 goes out on every in-limit frame, and the pose must stay in limits over
        // consecutive frames for 1500 ms: a first good frame at t=0 only starts the timer, and a
        // good frame at t=1600 proceeds.
        callBack.onProcessTips(30);
        if (poseStartTime == 0) {
            poseStartTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - poseStartTime < 1500) {
            isDisposing = false;
            return;
        }
        poseStartTime = 0;

        if (pendingBitmap != null) {
            if (callBack != null) {
                int minSide = Math.min(imageWidth, imageHeight);
                // SMALL_FACE is sent here only when the crop is both at most 188 px wide and at
                // most a quarter of the frame's shorter side; otherwise the result is delivered
                // and completed stops further frames.
                if (pendingBitmap.getWidth() <= 188 && pendingBitmap.getWidth() * 4 <= minSide) {
                    callBack.onProcessTips(BaseImageCallBack.SMALL_FACE);
                } else {
                    callBack.onCompleted(pendingBitmap, bestLiveScore);
                    completed = true;
                }
            }
        }
        // Cleared only after completed is set, so dispose never sees both flags false between
        // delivery and completion.
        isDisposing = false; // 必须最后
    }
    /**
     * Synchronous stage on the caller's thread: marks the frame in flight, records the frame size
     * used by the small-face checks, and requires exactly one face from FaceDetector2.
     */
    public final void processFrame(Bitmap frameBmp) {
        isDisposing = true;
       imageWidth = frameBmp.getWidth();
       imageHeight = frameBmp.getHeight();
        // Step 1: 人脸检测
        List<FaceInfo> faceInfos = faceDetector.detectFaces(frameBmp, 188);
        if (faceInfos.isEmpty()) {
            if (callBack !=null){
                callBack.onProcessTips(BaseImageCallBack.NO_FACE);
            }
            isDisposing = false;
            return;
        }
        if (faceInfos.size() > 1) {
            if (callBack !=null){
                callBack.onProcessTips(BaseImageCallBack.MANY_FACE);
            }
            isDisposing = false;
            return;
        }

        FaceInfo faceInfo = faceInfos.get(0);
        // calibrate and setImageSize run before transform2Rect, whose box is used for both the
        // liveness check and the crop.
        faceInfo.calibrate();
        faceInfo.setImageSize(frameBmp.getWidth(), frameBmp.getHeight());
        Rect faceBounds = faceInfo.transform2Rect();

        // The window opens on the first face frame and survives frames without faces, since only
        // runLivenessCheck and the reset methods clear it.
        if (startTime == 0){
            startTime = System.currentTimeMillis();
        }
        // Step 2: 活体未通过 → 启动活体检测线程
        if (!livenessPassed && livenessEnabled) {
            // Until liveness passes, each face frame only starts a check (skipped if one is
            // running) and is then released; cropping waits for a frame that arrives after
            // livenessPassed turns true.
            runLivenessCheck(
                    frameBmp,
                    frameBmp.getWidth(),
                    frameBmp.getHeight(),
                    faceBounds
            );
            isDisposing = false; // 活体未通过，直接退出
            return;
        }

        // Step 3: 活体已通过 → 裁剪后的bitmap
        Bitmap baseImage = BitmapConverter.cropBitmap(frameBmp, faceBounds);
        // isDisposing stays true here; detectFaceAsync or its listeners clear it.
        detectFaceAsync(baseImage); // 调用method不需要等线程返回
    }
}
