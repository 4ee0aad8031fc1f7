/*
 * Robolectric tests of FaceVerifyUtils, which compares the face in each frame with a base face
 * given at setup, under each liveness type. start builds the parameters around the shared
 * VerifyRecorder and passes them to setDetectorParams. Frames then go in through
 * goVerifyWithBitmap, goVerifyWithIR or goVerifyWithImageProxy, and the recorder collects tips,
 * failures, similarity, live score, countdown values and the matched flag. Motion tests read the
 * action the processor asks for from the latest tip between 1 and 5, draw a face doing it and feed
 * it until verification ends.
 */
package com.ai.face.faceVerify.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;

import androidx.camera.core.BitmapImageProxy;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;
import com.ai.face.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import testsupport.Await;
import testsupport.Faces;
import testsupport.VerifyRecorder;

@RunWith(RobolectricTestRunner.class)
public class FaceVerifyUtilsTest {
    private Application app;
    private Bitmap base;
    private final VerifyRecorder callback = new VerifyRecorder();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The base face comes from person1; a test may set base to something else before it calls
        // start.
        base = Faces.baseFace(Faces.person1());
    }

    private FaceVerifyUtils start(MotionLivenessType type, Consumer<FaceProcessBuilder.Builder> settings) {
        FaceProcessBuilder.Builder builder = new FaceProcessBuilder.Builder(app)
                .setLivenessType(type)
                .setBaseBitmap(base)
                .setProcessCallBack(callback);
        // Test settings are applied after the defaults, so they can replace the type, base or
        // callback.
        settings.accept(builder);
        FaceVerifyUtils utils = new FaceVerifyUtils();
        utils.setDetectorParams(builder.create());
        return utils;
    }

    /** Feeds the frame about every 100 ms until the condition holds. */
    private static void feedUntil(Runnable feed, BooleanSupplier done) {
        // Each round feeds one frame and waits 80 ms; with Await's 20 ms pause, that is about 100
        // ms a round.
        Await.until(() -> {
            feed.run();
            Await.sleep(80);
            return done.getAsBoolean();
        });
    }

    private static Faces.Face person1() {
        return Faces.face(240, 320);
    }

    /** Frames that show the asked motion action, from a neutral face. */
    private static Bitmap[] actionFrames(int action) {
        // The first frame is neutral and the second shows the action: 1 opens the mouth, 2 smiles,
        // 3 closes the eyes, 4 turns from -0.15 to 0.15, and anything else nods from -0.1 to 0.1.
        Faces.Face first = person1(), second = person1();
        switch (action) {
            case 1: second.mouthOpen = true; break;
            case 2: second.smile = true; break;
            case 3: second.eyesClosed = true; break;
            case 4: first.turn = -0.15f; second.turn = 0.15f; break;
            default: first.nod = -0.1f; second.nod = 0.1f; break;
        }
        return new Bitmap[]{Faces.frame(480, 640, first), Faces.frame(480, 640, second)};
    }

    private int askedAction() {
        // Scans from the newest tip back, so the action asked most recently wins; it returns 0 if
        // no action has been asked yet.
        for (int i = callback.tips.size() - 1; i >= 0; i--) {
            int tip = callback.tips.get(i);
            if (tip >= 1 && tip <= 5) return tip;
        }
        return 0;
    }

    /** Shows each asked action until verification ends. */
    private void passMotionSteps(FaceVerifyUtils utils) {
        Await.until(() -> {
            int asked = askedAction();
            // Once tip 20 has been seen, or no action is asked, the plain face is fed so it can be
            // compared. The looper is idled after each frame so the next asked action is known
            // before the next round.
            Bitmap[] frames = asked == 0 || callback.tips.contains(20) ? new Bitmap[]{Faces.person1()} : actionFrames(asked);
            for (Bitmap frame : frames) {
                utils.goVerifyWithBitmap(frame);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Await.sleep(100);
            return callback.matched != null;
        });
    }

    @Test
    public void noneMatchesTheBaseFace() {
        FaceVerifyUtils utils = start(MotionLivenessType.NONE, b -> { });
        // With NONE the result comes at once: the first tip is -10, and the base face's own image
        // is matched with a similarity above 0.85.
        utils.goVerifyWithBitmap(Faces.person1());
        assertEquals(Boolean.TRUE, callback.matched);
        assertTrue(callback.similarity > 0.85f);
        assertEquals(-10, (int) callback.tips.get(0));
    }

    @Test
    public void noneRejectsAnotherFaceOnceTheCompareTimeHasPassed() {
        // A stranger is only rejected after the 3000 ms compare time has passed, so the false
        // result comes at least 3 s after start.
        FaceVerifyUtils utils = start(MotionLivenessType.NONE, b -> b.setCompareDurationTime(3000));
        long start = System.currentTimeMillis();
        Bitmap stranger = Faces.person2();
        feedUntil(() -> utils.goVerifyWithBitmap(stranger), () -> callback.matched != null);
        assertEquals(Boolean.FALSE, callback.matched);
        assertTrue(callback.similarity < 0.85f);
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }

    @Test
    public void framesWithoutOneGoodFaceGiveTips() {
        FaceVerifyUtils utils = start(MotionLivenessType.NONE, b -> { });
        Bitmap empty = Faces.frame(480, 640);
        // An empty frame first gives -3; after a face has been seen, two empty frames end with -7.
        utils.goVerifyWithBitmap(empty);
        assertEquals(-3, (int) callback.tips.get(0));
        utils.goVerifyWithBitmap(Faces.person2());
        utils.goVerifyWithBitmap(empty);
        utils.goVerifyWithBitmap(empty);
        assertEquals(-7, (int) callback.tips.get(callback.tips.size() - 1));

        callback.tips.clear();
        // A new instance with two faces in the frame gives -11.
        start(MotionLivenessType.NONE, b -> { }).goVerifyWithBitmap(Faces.frame(640, 480, Faces.face(170, 240), Faces.face(470, 240).other()));
        assertEquals(-11, (int) callback.tips.get(0));

        // Each new instance adds one tip: width 110 gives -9, width 300 gives -8 and width 200
        // gives -10. subList skips the -11 at index 0.
        int[] widths = {110, 300, 200};
        for (int width : widths) {
            Faces.Face face = Faces.face(240, 320).other();
            face.width = width;
            start(MotionLivenessType.NONE, b -> { }).goVerifyWithBitmap(Faces.frame(480, 640, face));
        }
        assertEquals("[-9, -8, -10]", callback.tips.subList(1, 4).toString());
    }

    @Test
    public void aBaseImageWithoutAFaceFails() {
        // A base image with no face fails in setDetectorParams with -9.
        base = Faces.frame(480, 640);
        start(MotionLivenessType.NONE, b -> { });
        assertEquals("[-9]", callback.failures.toString());
    }

    @Test
    public void silentLivenessPassesAColouredFaceAndTimesOutOnAGreyPrint() {
        FaceVerifyUtils utils = start(MotionLivenessType.SILENT, b -> { });
        // A real face passes silent liveness with a live score above 0.88.
        feedUntil(() -> utils.goVerifyWithBitmap(Faces.person1()), () -> callback.matched != null);
        assertEquals(Boolean.TRUE, callback.matched);
        assertTrue(callback.liveScore > 0.88f);

        VerifyRecorder printCallback = new VerifyRecorder();
        FaceVerifyUtils print = new FaceVerifyUtils();
        print.setDetectorParams(new FaceProcessBuilder.Builder(app).setLivenessType(MotionLivenessType.SILENT)
                .setBaseBitmap(base).setProcessCallBack(printCallback).create());
        Bitmap grey = Faces.grey(Faces.person1());
        // Frames with two faces start no liveness clock, so they do not time out.
        Bitmap greyPair = Faces.grey(Faces.frame(640, 480, Faces.face(170, 240), Faces.face(470, 240).other()));
        // Three grey two-face frames 100 ms apart must not give -12. A single grey face, fed until
        // -12 arrives, never matches.
        for (int i = 0; i < 3; i++) {
            print.goVerifyWithBitmap(greyPair);
            Await.sleep(100);
        }
        assertFalse(printCallback.tips.contains(-12));
        feedUntil(() -> print.goVerifyWithBitmap(grey), () -> printCallback.tips.contains(-12));
        assertNull(printCallback.matched);
    }

    @Test
    public void livenessOnlyReportsTheLiveScore() {
        FaceVerifyUtils utils = start(MotionLivenessType.SILENT, b -> b.setLivenessOnly(true));
        // The wait ends once a live score of 0 or more is recorded; with livenessOnly, no match
        // result is ever reported.
        feedUntil(() -> utils.goVerifyWithBitmap(Faces.person1()), () -> callback.liveScore >= 0);
        assertTrue(callback.liveScore > 0.88f);
        assertNull(callback.matched);
    }

    @Test
    public void motionLivenessAsksForActionsThenVerifies() {
        FaceVerifyUtils utils = start(MotionLivenessType.MOTION, b -> { });
        passMotionSteps(utils);
        assertEquals(Boolean.TRUE, callback.matched);
        assertTrue(callback.tips.contains(20));
        assertFalse(callback.countdown.isEmpty());
    }

    @Test
    public void silentMotionInAccuracyModeAsksForLargerMovements() {
        // The same action frames pass in accuracy mode, and the live score is above 0.88.
        FaceVerifyUtils utils = start(MotionLivenessType.SILENT_MOTION, b -> b.setLivenessDetectionMode(MotionLivenessMode.ACCURACY));
        passMotionSteps(utils);
        assertEquals(Boolean.TRUE, callback.matched);
        assertTrue(callback.liveScore > 0.88f);
    }

    @Test
    public void motionLivenessTimesOutCountingFromTheLastRetry() {
        FaceVerifyUtils utils = start(MotionLivenessType.MOTION, b -> b.setMotionLivenessTimeOut(10));
        // The timeout is 10 s. After 6 s, a retry, then 6 more s, 12 s have passed in all but only
        // 6 since the retry, so there is no -2. After 5 more s, 11 s since the retry, -2 arrives
        // and the last countdown value is 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        utils.retryVerify();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(callback.tips.contains(-2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(-2, (int) callback.tips.get(callback.tips.size() - 1));
        assertEquals(1f, callback.countdown.get(callback.countdown.size() - 1), 0f);
    }

    @Test
    public void theExceptedMotionIsNeverAsked() {
        // Action 3 is excluded. In each of 50 new processors, the first two actions are never 3
        // and differ from each other.
        FaceProcessBuilder builder = new FaceProcessBuilder.Builder(app).setLivenessType(MotionLivenessType.MOTION)
                .setExceptMotionLivelessType(3).setProcessCallBack(callback).create();
        for (int i = 0; i < 50; i++) {
            FaceVerifyProcessor processor = new FaceVerifyProcessor(builder);
            assertNotEquals(3, processor.actionSequence[0]);
            assertNotEquals(3, processor.actionSequence[1]);
            assertNotEquals(processor.actionSequence[0], processor.actionSequence[1]);
            processor.release();
        }
    }

    @Test
    public void infraredFramesAreChecked() {
        FaceVerifyUtils utils = start(MotionLivenessType.IR, b -> { });
        Bitmap rgb = Faces.person1(), ir = Faces.grey(rgb), noFace = Faces.frame(480, 640);
        // An infrared frame with no face, sent twice 250 ms apart, gives -31; a grey copy of the
        // colour frame then verifies.
        utils.goVerifyWithIR(rgb, noFace);
        Await.sleep(250);
        utils.goVerifyWithIR(rgb, noFace);
        assertEquals(-31, (int) callback.tips.get(callback.tips.size() - 1));
        feedUntil(() -> utils.goVerifyWithIR(rgb, ir), () -> callback.matched != null);
        assertEquals(Boolean.TRUE, callback.matched);

        // IR_MOTION fed through goVerifyWithBitmap, with no infrared frame, gives -30.
        start(MotionLivenessType.IR_MOTION, b -> { }).goVerifyWithBitmap(rgb);
        assertEquals(-30, (int) callback.tips.get(callback.tips.size() - 1));
    }

    @Test
    public void cameraFramesAreTurnedUpright() {
        FaceVerifyUtils utils = start(MotionLivenessType.NONE, b -> { });
        Bitmap upright = Faces.person1();
        Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        // The frame is turned -90 degrees and given with a rotation of 90; it must still match the
        // upright base face.
        Bitmap sensor = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), matrix, true);
        utils.goVerifyWithImageProxy(new BitmapImageProxy(sensor), 90);
        assertEquals(Boolean.TRUE, callback.matched);
    }

    @Test
    public void pauseRetryAndDestroy() {
        FaceVerifyUtils utils = start(MotionLivenessType.NONE, b -> { });
        // pauseProcess reports -12 first, but frames given afterwards are still verified.
        utils.pauseProcess();
        assertEquals(-12, (int) callback.tips.get(0));
        utils.goVerifyWithBitmap(Faces.person1());
        assertEquals(Boolean.TRUE, callback.matched);
        callback.matched = null;
        // After a match, further frames give no result until retryVerify is called.
        utils.goVerifyWithBitmap(Faces.person1());
        assertNull(callback.matched);
        utils.retryVerify();
        utils.goVerifyWithBitmap(Faces.person1());
        assertEquals(Boolean.TRUE, callback.matched);
        // The best score starts again after a retry.
        callback.matched = null;
        utils.retryVerify();
        utils.goVerifyWithBitmap(Faces.person2());
        assertNull(callback.matched);

        callback.matched = null;
        utils.retryVerify();
        // destroyProcess after a retry means later frames give no result.
        utils.destroyProcess();
        utils.goVerifyWithBitmap(Faces.person1());
        assertNull(callback.matched);
    }

    @Test
    public void setDetectorParamsCorrectsStepSizeAndCompareTime() {
        FaceProcessBuilder builder = new FaceProcessBuilder.Builder(app).setLivenessType(MotionLivenessType.MOTION)
                .setBaseBitmap(base).setProcessCallBack(callback)
                .setMotionLivenessStepSize(3).setCompareDurationTime(2000).create();
        FaceVerifyUtils utils = new FaceVerifyUtils();
        // setDetectorParams changes the builder itself: a step size of 3 becomes 0, and a compare
        // time of 2000 becomes 5000 along with a toast about the allowed range.
        utils.setDetectorParams(builder);
        assertEquals(0, builder.getMotionLivenessStepSize());
        assertEquals(5000, builder.getCompareDurationTime());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.compare_time_scope_tips)));
        // With no motion steps left, the face is verified at once.
        feedUntil(() -> utils.goVerifyWithBitmap(Faces.person1()), () -> callback.matched != null);
        assertEquals(Boolean.TRUE, callback.matched);
        assertEquals(0, askedAction());
    }

    @Test
    public void evaluateFaceSimiAndPrintInfo() {
        FaceVerifyUtils utils = new FaceVerifyUtils();
        // The same person scores above 0.85 and another person below; printInfo writes six log
        // lines under its tag.
        assertTrue(utils.evaluateFaceSimi(app, base, Faces.baseFace(Faces.person1())) > 0.85f);
        assertTrue(utils.evaluateFaceSimi(app, base, Faces.baseFace(Faces.person2())) < 0.85f);
        utils.printInfo(app);
        assertEquals(6, ShadowLog.getLogsForTag("系统信息").size());
    }
}
