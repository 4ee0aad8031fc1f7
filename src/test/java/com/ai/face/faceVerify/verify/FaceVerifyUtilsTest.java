package com.ai.face.faceVerify.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        base = Faces.baseFace(Faces.person1());
    }

    private FaceVerifyUtils start(MotionLivenessType type, Consumer<FaceProcessBuilder.Builder> settings) {
        FaceProcessBuilder.Builder builder = new FaceProcessBuilder.Builder(app)
                .setLivenessType(type)
                .setBaseBitmap(base)
                .setProcessCallBack(callback);
        settings.accept(builder);
        FaceVerifyUtils utils = new FaceVerifyUtils();
        utils.setDetectorParams(builder.create());
        return utils;
    }

    /** Feeds the frame every 100 ms until the condition holds. */
    private void feedUntil(FaceVerifyUtils utils, Bitmap frame, java.util.function.BooleanSupplier done) {
        Await.until(() -> {
            utils.goVerifyWithBitmap(frame);
            Await.sleep(80);
            return done.getAsBoolean();
        });
    }

    @Test
    public void noneMatchesTheBaseFace() {
        FaceVerifyUtils utils = start(MotionLivenessType.NONE, b -> { });
        utils.goVerifyWithBitmap(Faces.person1());
        assertEquals(Boolean.TRUE, callback.matched);
        assertTrue(callback.similarity > 0.85f);
        assertEquals(-10, (int) callback.tips.get(0));
    }

    @Test
    public void noneRejectsAnotherFaceOnceTheCompareTimeHasPassed() {
        FaceVerifyUtils utils = start(MotionLivenessType.NONE, b -> b.setCompareDurationTime(3000));
        long start = System.currentTimeMillis();
        feedUntil(utils, Faces.person2(), () -> callback.matched != null);
        assertEquals(Boolean.FALSE, callback.matched);
        assertTrue(callback.similarity < 0.85f);
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }
}
