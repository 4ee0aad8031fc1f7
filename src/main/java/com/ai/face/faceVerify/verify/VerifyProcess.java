/*
 * Runs face verification and liveness checking on camera frames. Frames enter through
 * processImageProxy, processFrames or processBitmap, which share one busy flag, and reach
 * verifyFrame. verifyFrame detects faces, sends position tips and starts a silent anti-spoofing
 * check on a background thread. For motion types it also sends the frame to an ML Kit detector so
 * onFacesDetected can score random head actions. Once liveness is settled, it reports through the
 * callback or passes the best face to the subclass's processFrame. The constructor fills the
 * builder fields that reset needs and then calls reset; release frees the countdown, spoof engine
 * and embedder.
 */
package com.ai.face.faceVerify.verify;

import facedetect.FaceDetector2;
import facedetect.FaceInfo;
import faceangle.FaceAngleChecker;
import settings.ToastSettings;
import app.deviceutil.LogUtil;
import facedetect.MlFaceDetector;
import facefeature.FaceEmbedder;
import config.VerifyConfig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ImageProxy;

import com.ai.face.base.baseImage.BaseImageDispose;
import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.ai.face.lib.R;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.silent.engine.AntiSpoofingEngine;
import com.silent.engine.FaceBox;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.SneakyThrows;

/**
 * <p>
 * Warning: this class holds the camera frames.
 * <p>
 **/
public abstract class VerifyProcess {

    /**
     * Time the last motion action passed, set only when a callback exists; in liveness-only mode
     * for non-motion types it instead marks the first frame that reached the liveness branch, and
     * both paths wait from it before reporting.
     */
    public long completeTime = 0;
    /**
     * Time of the last passed motion action; while non-zero, another action is only checked 500 ms
     * later.
     */
    public long lastPassTime = 0;

    public CountDownTimer countDownTimer;
    public ProcessCallBack callback;
    public FaceProcessBuilder builder;
    public MotionLivenessType livenessType = MotionLivenessType.NONE;

    public Context context;
    public FaceDetector2 faceDetector;
    /**
     * Minimum face size passed to the detector; the size check below also rejects faces narrower
     * than this plus 35 pixels.
     */
    public int minFaceSize = 100;
    /**
     * Time of the first frame with exactly one detected face; zero until then, and the anchor for
     * the silent liveness timeout.
     */
    public long firstFaceTime = 0;
    /**
     * Counts frames with no face, but only after a face has been seen; reset() is the only place
     * that clears it, so two such frames in total, not in a row, stop all three entry points.
     */
    public int noFaceCount = 0;

    // Whether times up.
    public boolean timeUp = false;

    // Whether the liveness check is done.
    public boolean livenessDone = false;

    public long spoofCheckTime = 0;
    /**
     * Set while a frame is inside verifyFrame so that frames arriving meanwhile are dropped, not
     * queued.
     */
    public boolean frameBusy = false;
    /**
     * Copied from the builder's threshold.
     */
    public float faceScoreThreshold = 8.5f;
    public AntiSpoofingEngine spoofEngine;
    public boolean engineReady = false;
    /**
     * Volatile because the spoof thread clears it while the frame thread reads it; at most one
     * spoof check runs at a time.
     */
    public volatile boolean spoofBusy = false;
    /**
     * Written by the spoof thread and read by verifyFrame; NONE and MOTION set it at reset because
     * they have no silent check.
     */
    public volatile boolean livenessPassed = false;
    /**
     * Highest spoof score seen so far; starting at 0.1 means scores of 0.1 or below never raise
     * it.
     */
    public float liveScore = 0.1f;
    public Bitmap lastBitmap;
    /**
     * Shared throttle: any two of the tips gated on it are at least 500 ms apart.
     */
    public long lastTipTime = 0l;
    /**
     * Bitmap made from the last ImageProxy; it is replaced on every frame.
     */
    public Bitmap currentFrame;

    /**
     * Returns all per-attempt state to its starting values and sets up the countdown, shared
     * timeout, spoof engine and action sequence for the current livenessType. It reads builder and
     * context, so both must be set before it runs.
     */
    public void reset() {

        liveScore = 0.1f;
        timeUp = false;
        passCount = 0;
        spoofCheckTime = 0;
        firstFaceTime = 0;
        noFaceCount = 0;
        completeTime = 0L;
        frameBusy = false;
        tipShown = false;
        livenessPassed = false;
        livenessDone =false;

        if (livenessType.equals(MotionLivenessType.MOTION) || livenessType.equals(MotionLivenessType.IR_MOTION)
                || livenessType.equals(MotionLivenessType.SILENT_MOTION)) {
            // Only motion-based types get a countdown. Silent and IR types rely on
            // livenessTimeoutMs instead. A retry replaces the previous countdown.
            cancelCountdown();
            startCountdown(builder.getMotionLivenessTimeOut());
        }
        // The config is updated before the type-specific setup below.
        VerifyConfig.getInstance(context)
                .updateConfig(context, false, livenessType);

        // A retry makes a new spoof engine below, so the previous one is released first.
        if (spoofEngine != null) {
            spoofEngine.destroy();
        }
        // Restored before the switch so that a later non-IR retry does not keep the IR value of
        // 2500.
        livenessTimeoutMs = 1900;
        switch (livenessType) {
            case NONE:
                livenessPassed = true;
                // With no liveness check, the reported score is 1.
                liveScore = 1f;
                break;
            case MOTION:
                livenessPassed = true;
                initFrameTracker();
                break;
            case SILENT:
                // engineReady holds the result of init(); if it is false, runSpoofCheck returns at
                // once and livenessPassed stays false.
                spoofEngine = new AntiSpoofingEngine(context.getAssets());
                engineReady = spoofEngine.init();
                spoofBusy = false;
                break;
            case SILENT_MOTION:
                spoofEngine = new AntiSpoofingEngine(context.getAssets());
                engineReady = spoofEngine.init();
                spoofBusy = false;
                initFrameTracker();
                break;
            case IR:
                spoofEngine = new AntiSpoofingEngine(context.getAssets());
                engineReady = spoofEngine.init();
                spoofBusy = false;
                livenessTimeoutMs = 2500;
                break;
            case IR_MOTION:
                spoofEngine = new AntiSpoofingEngine(context.getAssets());
                engineReady = spoofEngine.init();
                spoofBusy = false;
                initFrameTracker();
                livenessTimeoutMs = 2500;
                break;
        }

    }

    public void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Static, so it is shared by all instances. Each reset sets it to 1900, and IR and IR_MOTION
     * resets raise it to 2500.
     */
    public static long livenessTimeoutMs = 1900;

    public void processImageProxy(ImageProxy imageProxy, int cameraType) {
        if (timeUp || livenessDone) {
            return;
        }

        // Prevent multiple threads processing one frame.
        if (frameBusy) {
            return;
        }
        // Error tip shown already, no need to continue.
        if (noFaceCount > 1) {
            return;
        }

        frameBusy = true;
        currentFrame = DataConvertUtils.imageProxy2Bitmap(imageProxy, cameraType, false);
        try {
            verifyFrame(null, currentFrame);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
        frameBusy = false;
    }

    /**
     * Same gate as processImageProxy, but takes a visible frame and an optional infrared frame;
     * the IR types need irBitmap to be non-null.
     */
    public void processFrames(Bitmap irBitmap, Bitmap bmp) {
        if (timeUp || livenessDone) {
            return;
        }

        // Prevent multiple threads processing one frame.
        if (frameBusy) {
            return;
        }
        // Error tip shown already, no need to continue.
        if (noFaceCount > 1) {
            return;
        }

        frameBusy = true;

        try {
            verifyFrame(irBitmap, bmp);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
        frameBusy = false;
    }

    /**
     * Same gate as processImageProxy for a bitmap that is already decoded.
     */
    public void processBitmap(Bitmap bmp) {
        if (timeUp || livenessDone) {
            return;
        }

        // Prevent multiple threads processing one frame.
        if (frameBusy) {
            return;
        }
        // Error tip shown already, no need to continue.
        if (noFaceCount > 1) {
            return;
        }

        frameBusy = true;

        try {
            verifyFrame(null, bmp);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
        frameBusy = false;
    }

    /**
     * Called after the process is finished.
     * Making sure clean the memory and resources.
     */
    public void release() {
        // The countdown is stopped first so that its onFinish cannot fire after the engines are
        // freed.
        cancelCountdown();
        if (spoofEngine != null) {
            spoofEngine.destroy();
        }
        if (faceEmbedder != null) {
            faceEmbedder.close();
        }
    }

    /**
     * Report the timeout to the callback.
     * For liveness judgment time out.
     */
    public void reportTimeout() {
        // Cancels the countdown and sends tip -12 unless both timeUp and livenessDone are set;
        // runSpoofCheck sets timeUp just before calling it, so there the outcome depends only on
        // livenessDone.
        if (!timeUp || !livenessDone) {
            cancelCountdown();
            if (callback != null) {
                callback.onProcessTips(-12);
            }
        }
    }

    //    Anti Spoofing

    public void runSpoofCheck(Bitmap bitmap,int bitmapWidth ,int bitmapHeight,Rect rect) {
        // Only the four types that create an AntiSpoofingEngine in reset() reach the engine.
        if (  !livenessType.equals(MotionLivenessType.SILENT)
                && !livenessType.equals(MotionLivenessType.IR)
                && !livenessType.equals(MotionLivenessType.IR_MOTION)
                && !livenessType.equals(MotionLivenessType.SILENT_MOTION)) return;
        // Skips the check when the engine did not start, when a check is already running or when
        // liveness has already passed; frames arriving meanwhile get no spoof check.
        if (!engineReady || spoofBusy || livenessPassed) return;
       spoofBusy = true;
       // Scoring runs off the frame thread, so verifyFrame continues at once and sees the result
       // on a later frame through livenessPassed or timeUp.
       new Thread(() -> {
            try {
                FaceBox box = new FaceBox( rect.left, rect.top, rect.right, rect.bottom, 0);

                float spoofingValue = spoofEngine.detectLive(DataConvertUtils.bitmap2Bytes(bitmap,bitmapWidth, bitmapHeight), bitmapWidth, bitmapHeight, 0, box);


                LogUtil.logDebug("Silent", "Value : " + spoofingValue);
               // Only the best score is kept. For example, with scores 0.4, then 0.9, then 0.6,
               // liveScore goes 0.4, 0.9, 0.9, and a threshold of 0.8 passes on the second frame.
               if( spoofingValue > liveScore){
                    liveScore = spoofingValue;
                }
               if (liveScore > builder.getSilentLivenessThreshold()) {
                    livenessPassed = true;
                }else{
                    // Measured from the first single-face frame, so frames with several faces
                    // alone never time out.
                    if (firstFaceTime > 0 && System.currentTimeMillis()-firstFaceTime > livenessTimeoutMs){
                        // After reaching a specific timeout.
                        // Stop processing and report the liveness judgment timeout.
                        timeUp = true;
                        reportTimeout();
                    }
                }
            } catch (Exception e) {
                Log.e("spoof check error", e.toString());
                return;
            } finally {
                spoofBusy = false;
            }
        }).start();
    }

    /**
     * ________________________________ Liveness Detection ____________________________________
     */


    public FaceEmbedder faceEmbedder;
    // The verification tips' index. for liveness detection.
    public int passCount = 0;

    // Total actions for liveness detection.
    public int actionCount = 2;

    // Liveness verification tips sequence.
    public final int[] actionSequence = new int[2];

    // Liveness detection screenshot data buffer.
    public final List frameBuffer = new ArrayList();

    /**
     * Set by initFrameTracker, which reset() calls only for motion types, so it is null for the
     * others.
     */
    public MlFaceDetector frameTracker;

    /**
     * Starts asynchronous ML Kit detection on the bitmap with rotation 0; results arrive later in
     * onFacesDetected, and a failure sends tip 10 and shows a toast if toasts are enabled.
     */
    public final void detectFaces(Bitmap img) {
        if (frameTracker.getDetector() == null) return;


        frameTracker.getDetector().process(InputImage.fromBitmap(img, 0))
                .addOnSuccessListener(this::onFacesDetected)
                .addOnFailureListener(e -> {
                    // Task failed with an exception
                    if (callback != null)
                        callback.onProcessTips(10);

                    LogUtil.logVerbose("AI", e.getMessage());

                    String message = e.getMessage();
                    if (ToastSettings.INSTANCE.isToastEnabled(context)){
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                });
    }

    /**
     * Builder values are copied before reset() because reset reads builder, context and
     * livenessType.
     */
    public VerifyProcess(FaceProcessBuilder builder) {
        this.builder = builder;
        context = builder.getContext();
        livenessType = builder.getLivenessType();
        actionCount = builder.getMotionLivenessStepSize();
        callback = builder.getProcessCallBack();
        faceScoreThreshold = builder.getThreshold();
        // A failure here is only logged, and faceDetector or faceEmbedder then stays null.
        try {
            faceDetector = new FaceDetector2(context.getAssets());
            faceEmbedder = new FaceEmbedder(context.getAssets());
        } catch (Exception e) {
            Log.e("FaceAI", "VerifyProcess init error:" + e.toString());
        }
        // The first attempt is set up here, so a new instance is ready to take frames without a
        // separate reset call.
        reset();


    }

    /**
     * Picks a new random action sequence and takes the shared detector in fast or accurate mode,
     * as set by the builder's detection mode.
     */
    public final void initFrameTracker() {
        generateActionSequence();
        int mode = BaseImageDispose.PERFORMANCE_MODE_ACCURATE;

        if (builder.getLivenessDetectionMode().equals(MotionLivenessMode.FAST))
            mode = BaseImageDispose.PERFORMANCE_MODE_FAST;

        frameTracker = MlFaceDetector.getInstance(mode);
    }

    /**
     * The argument is in seconds and is converted to milliseconds. It ticks every 200 ms with the
     * fraction of time left, for example 4000 ms left of 10000 gives 0.4.
     */
    public final void startCountdown(long timeoutSeconds) {
        final long timeout = timeoutSeconds * 1000;

        countDownTimer = new CountDownTimer(timeout, 200) {
            public void onTick(long millisUntilFinished) {
                float percent = millisUntilFinished / (float) timeout;

                LogUtil.logDebug("percent", "percent:    " + percent);
                callback.onTimeCountDown(percent);
            }

            // Setting timeUp stops all three entry points; the 1f report is sent before tip -2,
            // and -2 is skipped once liveness is done.
            public void onFinish() {
                timeUp = true;
                if (callback != null) {
                    callback.onTimeCountDown(1f);
                    if (!livenessDone)
                        callback.onProcessTips(-2);
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * Fills the action slots with values in 1..5 from SecureRandom. A value equal to the builder's
     * excluded type moves by (a + 1) % 5 + 1, for example 3 becomes 5, 4 becomes 1 and 5 becomes
     * 2. The second slot is made from the first with the same mapping, so the two always differ
     * before the exclusion check.
     */
    public final void generateActionSequence() {
        Random random = new SecureRandom();

        if (actionCount == 1) {
            actionSequence[0] = random.nextInt(5) + 1;
            if (actionSequence[0] == builder.getExceptMotionLivelessType())
                actionSequence[0] = (actionSequence[0] + 1) % 5 + 1;
        } else {
            actionSequence[0] = random.nextInt(5) + 1;
            if (actionSequence[0] == builder.getExceptMotionLivelessType())
                actionSequence[0] = (actionSequence[0] + 1) % 5 + 1;

            actionSequence[1] = (actionSequence[0] + 1) % 5 + 1;
            if (actionSequence[1] == builder.getExceptMotionLivelessType())
                actionSequence[1] = (actionSequence[1] + 1) % 5 + 1;
        }


    }

    /**
     * Called when some faces are detected.
     *
     * @param faces detected face objects.
     */
    public final void onFacesDetected(
            List<Face> faces) {

        // Checks the current action against the first face ML Kit returned. Each pass advances
        // passCount, and the last pass vibrates and sends tip 20.
        if (faces.isEmpty()) return;

        // Several faces only trigger a toast; the check still goes on with the first face.
        if (faces.size() > 1)
            Toast.makeText(context, R.string.too_much_faces_tips, Toast.LENGTH_SHORT).show();

        // More than actionCount indicates all liveness steps were completed.
        if (passCount > actionCount - 1) return;

        // In a operation already(aka already judged current action)
        if (inFaceCheck) return;
        inFaceCheck = true; // Using one thread to check frame and avoid running thread

        Face face = faces.get(0);
        int action = actionSequence[passCount];// Current action

        boolean passed = false;
        // With no earlier pass the action is checked at once; after a pass it waits 500 ms, so one
        // head movement cannot complete two actions.
        if (lastPassTime == 0)
            passed = FaceAngleChecker.checkAction(action, face, frameBuffer, builder.getLivenessDetectionMode());
        else if (System.currentTimeMillis() > lastPassTime + 500) // Prevent false positive after one pass.
            passed = FaceAngleChecker.checkAction(action, face, frameBuffer, builder.getLivenessDetectionMode());


        // Show the tips text.
        if (!tipShown && callback != null) {
            // The tip for the current action is sent once; tipShown is cleared on each pass so the
            // next action's tip is sent.
            callback.onProcessTips(action);
            tipShown = true;
        }


        if (passed) {
            lastPassTime = System.currentTimeMillis();
            // The frame buffer is passed to the angle checker and emptied here so that the next
            // action starts from new frames.
            frameBuffer.clear();
            passCount++; // Next liveness action
            tipShown = false;

            // All the liveness steps were completed
            if (passCount > actionCount - 1) {

                if (callback != null) {
                    completeTime = System.currentTimeMillis();
                    // Vibrate
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    long[] pattern = {100, 200, 100, 200};
                    v.vibrate(pattern, -1);
                    // Liveness complete.
                    callback.onProcessTips(20);
                }
            }
        }

        // End up
        inFaceCheck = false;
    }

    /**
     * True once the tip for the current motion action has been sent.
     */
    public boolean tipShown = false;

    /**
     * Lets the InterruptedException from Thread.sleep below escape without a throws clause; the
     * entry points catch it as an Exception.
     */
    @SneakyThrows
    public final void verifyFrame(Bitmap irBitmap, Bitmap bmp) {
        // A null bitmap only triggers a toast posted to the main looper, because this method may
        // run off the UI thread.
        if (bmp == null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(context, R.string.keep_face_visible, Toast.LENGTH_SHORT).show();
            });
            return;
        }
        long startTime = System.currentTimeMillis();

        // Detects every face at least minFaceSize in size; the list drives the tips and the choice
        // of the best face below.
        List<FaceInfo> mtcnnList = faceDetector.detectFaces(bmp, minFaceSize);


        long endTime = System.currentTimeMillis();
        LogUtil.logDebug("processVerify", "MTCNN用时：" + (endTime - startTime));

        // Error check.
        if (mtcnnList.isEmpty()) {
            // Count when detect no face 2nd time
            if (firstFaceTime > 0) noFaceCount++;

            // The first no-face frame after a face was seen sends -3, the second sends -7 and
            // stops the countdown; before any face, every empty frame sends -3.
            if (callback != null) {

                if (noFaceCount > 1) {
                    frameBusy = true;
                    callback.onProcessTips(-7);
                    cancelCountdown();
                } else
                    callback.onProcessTips(-3);


            }

            return;
        }

        // Several faces send tip -11, throttled to once per 500 ms, and do not start the liveness
        // timer; the best face is still chosen and processed.
        if (mtcnnList.size() > 1) {
            if (callback != null) {

                if (System.currentTimeMillis() - lastTipTime > 500) {
                    callback.onProcessTips(-11);
                    lastTipTime = System.currentTimeMillis();
                }

            }
        } else {

            if (firstFaceTime == 0)
                firstFaceTime = System.currentTimeMillis();


        }
        // Just use the first&best detected face
        FaceInfo bestFace = mtcnnList.get(0);
        // The face with the highest detector score is kept; on a tie the earlier face wins.
        for (FaceInfo faceInfo : mtcnnList) {
            if (faceInfo.getScore() > bestFace.getScore()) {
                bestFace = faceInfo;
            }
        }
        // Size check.
        Rect rect = bestFace.transform2Rect();
        int faceSize = rect.right - rect.left;
        // The shorter side of the frame is the reference. For a 640x480 frame, picSize is 480, so
        // widths under 144 (or under minFaceSize + 35, 135 by default) send -9, widths over 264
        // send -8, and widths in between send -10, all throttled to one tip every 500 ms.
        int picSize = Math.min(bmp.getWidth(), bmp.getHeight());

        if (faceSize < picSize * 6 / 20 || faceSize < minFaceSize + 35) {
            if (System.currentTimeMillis() - lastTipTime > 500) {
                callback.onProcessTips(-9);
                lastTipTime = System.currentTimeMillis();
            }
        } else if (faceSize > picSize * 11 / 20) {
            if (System.currentTimeMillis() - lastTipTime > 500) {
                callback.onProcessTips(-8);
                lastTipTime = System.currentTimeMillis();
            }
        } else if (System.currentTimeMillis() - lastTipTime > 500) {
            callback.onProcessTips(-10);
            lastTipTime = System.currentTimeMillis();
        }
        // IR types need a face in the infrared frame too; a missing IR bitmap only sends tip -30
        // and processing goes on.
        if (livenessType.equals(MotionLivenessType.IR) || livenessType.equals(MotionLivenessType.IR_MOTION)) {
            if (irBitmap == null) {
                callback.onProcessTips(-30);
            } else {
                // Check for face in infrared
                List<FaceInfo> mtcnnListIR = faceDetector.detectFaces(irBitmap, minFaceSize);
                if (mtcnnListIR.isEmpty()) {

                    // When the IR frame has no face and more than 200 ms have passed since the
                    // first visible face, the frame thread sends -31 and sleeps for a second while
                    // frameBusy stays set, so no frames are processed during that time.
                    if (System.currentTimeMillis() - firstFaceTime > 200) {
                        callback.onProcessTips(-31);
                        Thread.sleep(1000);
                        return;
                    }

                }

                // Find out best face
                FaceInfo bestIrFace = mtcnnListIR.get(0);
                for (FaceInfo faceInfo : mtcnnListIR) {
                    if (faceInfo.getScore() > bestIrFace.getScore()) {
                        bestIrFace = faceInfo;
                    }
                }
            }

        }

        // Just Liveness Detection
        lastBitmap = bmp;

        // Started on every frame, but runSpoofCheck returns early while a check is running or
        // after liveness has passed.
        if (livenessType.equals(MotionLivenessType.SILENT) || livenessType.equals(MotionLivenessType.IR)
                || livenessType.equals(MotionLivenessType.IR_MOTION)
                || livenessType.equals(MotionLivenessType.SILENT_MOTION))
            runSpoofCheck(bmp,bmp.getWidth(),bmp.getHeight(),rect);


        // Motion types first finish every action through ML Kit; only then is the face verified or
        // liveness reported.
        if (isMotionType()) {
            // Completed all motion liveness steps
            if (passCount > actionCount - 1) {
                // All actions are done, so from here on each frame releases the tracker and
                // cancels the countdown before any result.
                frameTracker.release();
                cancelCountdown();
                // Wait a while after the last step completes.
                if (System.currentTimeMillis() > completeTime + 1200) {

                    // In liveness-only mode it also waits for livenessPassed, which the spoof
                    // thread sets for SILENT_MOTION and IR_MOTION and which reset sets for MOTION;
                    // livenessDone then stops further frames.
                    if (builder.isLivenessOnly()) {
                        if (livenessPassed) {
                            livenessDone = true;
                            callback.onLivenessDetected(liveScore, lastBitmap);
                        }
                    } else {
                        // While all motion liveness steps are done, just verify the current face.
                        processFrame(bmp, bestFace);
                    }
                }
            } else { // Check the current motion step.
                detectFaces(bmp);
            }
        } else {

            // For NONE, SILENT and IR, liveness-only mode reports once liveness has passed and at
            // least 1500 ms have gone by since the first frame that reached here.
            if (builder.isLivenessOnly()){
                if (completeTime == 0)
                    completeTime = System.currentTimeMillis();


                if (livenessPassed && System.currentTimeMillis() > completeTime + 1500 ){
                    livenessDone = true;
                    callback.onLivenessDetected(liveScore, lastBitmap);
                }


            }else{
                processFrame(bmp, bestFace);
            }
        }
    }

    /**
     * Implemented by subclasses to verify the chosen face. It may be called on each later frame
     * until something sets timeUp or livenessDone.
     */
    public abstract void processFrame(Bitmap bmp, FaceInfo faceInfo);

    /**
     * Set while onFacesDetected is checking an action so that overlapping detection results are
     * ignored.
     */
    public boolean inFaceCheck = false;

    /**
     * True for the three types that use the ML Kit action sequence.
     */
    public final boolean isMotionType() {
        return livenessType.equals(MotionLivenessType.SILENT_MOTION)
                || livenessType.equals(MotionLivenessType.IR_MOTION)
                || livenessType.equals(MotionLivenessType.MOTION);
    }
}
