/*
 * Robolectric tests of the base-image tools: FaceAIUtils and AddFaceUtils take one photo, crop the
 * face and save it, while BaseImageDispose takes frames one at a time, reports tips for frames it
 * cannot use, checks liveness and pose, and completes with one square crop. Every callback writes
 * into the same three thread-safe lists, and tests compare these lists as strings, so the order in
 * which codes arrive is part of each assertion. Asynchronous results are awaited with Await, and
 * settle gives late callbacks time to arrive before a test checks that nothing more came.
 */
package com.ai.face.base.baseImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testsupport.Await;
import testsupport.Faces;

@RunWith(RobolectricTestRunner.class)
public class BaseImageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Codes from every callback, in the order they arrive. A copy-on-write list is used because
     * asynchronous callbacks add to it while the test thread reads it.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private final List<Bitmap> results = new CopyOnWriteArrayList<>();
    private final List<Float> scores = new CopyOnWriteArrayList<>();

    /** Serves both utilities, whose callbacks have the same two calls. */
    private class PhotoCallback implements FaceAIUtils.Callback, AddFaceUtils.Callback {
        @Override
        public void onSuccess(Bitmap bitmap) {
            results.add(bitmap);
        }

        @Override
        public void onFailed(String msg, int errorCode) {
            codes.add(errorCode);
        }
    }

    /**
     * One instance serves both utilities, so their failure codes land in the same list and their
     * crops in the same results.
     */
    private final PhotoCallback aiCallback = new PhotoCallback();

    /**
     * Dispose tips share the codes list, so a test can compare tips and failure codes in a single
     * string.
     */
    private final BaseImageCallBack disposeCallback = new BaseImageCallBack() {
        @Override
        public void onProcessTips(int code) {
            codes.add(code);
        }

        @Override
        public void onCompleted(Bitmap resultBitmap, float bestLiveScore) {
            results.add(resultBitmap);
            scores.add(bestLiveScore);
        }
    };

    /**
     * Two faces side by side in a landscape frame. other() makes the second face differ from the
     * first; the tests use this frame for the too-many-faces cases.
     */
    private Bitmap twoFaces() {
        return Faces.frame(640, 480, Faces.face(170, 240), Faces.face(470, 240).other());
    }

    /** Lets the callbacks that were posted arrive. */
    private static void settle() {
        // The sleep lets background work finish and post its callbacks, and idle then runs them.
        // Both steps are needed before a test can assert that no further result arrived.
        Await.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void faceAIUtilsSavesTheAlignedFaceCrop() {
        // The path is in nested folders under filesDir that the test does not create first.
        String path = new File(app.getFilesDir(), "base/new/person1.jpg").getPath();
        FaceAIUtils.Companion.getInstance(app).disposeBaseFaceImage(Faces.person1(), path, aiCallback);
        Await.until(() -> !results.isEmpty());
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved file has the same width as the bitmap passed to onSuccess. It is square and
        // between 200 and 299 px wide.
        assertEquals(results.get(0).getWidth(), saved.getWidth());
        assertEquals(saved.getWidth(), saved.getHeight());
        assertTrue(saved.getWidth() >= 200 && saved.getWidth() < 300);
    }

    @Test
    public void faceAIUtilsReportsPhotosWithoutOneFace() {
        FaceAIUtils utils = FaceAIUtils.Companion.getInstance(app);
        // A null bitmap, a frame with no face and a frame with two faces must give -6, -9 and -11
        // in that order, and no crop.
        utils.disposeBaseFaceImage(null, "", aiCallback);
        utils.checkFaceQuality(Faces.frame(480, 640), aiCallback);
        utils.checkFaceQuality(twoFaces(), aiCallback);
        settle();
        assertEquals("[-6, -9, -11]", codes.toString());
        assertTrue(results.isEmpty());
    }

    @Test
    public void addFaceUtilsLikewise() {
        String path = new File(app.getFilesDir(), "person1.png").getPath();
        AddFaceUtils utils = AddFaceUtils.Companion.getInstance(app);
        utils.processFaceImage(Faces.person1(), path, aiCallback);
        Await.until(() -> !results.isEmpty());
        assertNotNull(BitmapFactory.decodeFile(path));
        utils.checkFaceQuality(twoFaces(), aiCallback);
        // A null bitmap with a null callback must add no code, so after settle the list holds only
        // the -11 from the two-face frame. The earlier success is still the only result.
        utils.checkFaceQuality(null, null);
        settle();
        assertEquals("[-11]", codes.toString());
        assertEquals(1, results.size());
    }

    @Test
    public void disposeTipsFramesWithoutOneFaceAndAGreyPrint() {
        BaseImageDispose dispose = new BaseImageDispose(app, disposeCallback);
        // These tips arrive at once, without waiting: -1 for no face and -2 for two faces.
        dispose.dispose(Faces.frame(480, 640));
        dispose.dispose(twoFaces());
        assertEquals("[-1, -2]", codes.toString());
        Bitmap print = Faces.grey(Faces.person1());
        // A grey print is not rejected on its first frame, so it is fed every 100 ms until
        // NOT_REAL_HUMAN arrives. livenessPassed must stay false.
        Await.until(() -> {
            dispose.dispose(print);
            Await.sleep(100);
            return codes.contains(BaseImageCallBack.NOT_REAL_HUMAN);
        });
        assertFalse(dispose.livenessPassed);
        dispose.release();
    }

    @Test
    public void disposeChecksThePoseThenCompletesOnce() {
        BaseImageDispose dispose = new BaseImageDispose(app, BaseImageDispose.PERFORMANCE_MODE_ACCURATE, disposeCallback);
        // Real frames are fed until liveness passes; the pose checks below only run after that.
        Await.until(() -> {
            dispose.dispose(Faces.person1());
            Await.sleep(50);
            return dispose.livenessPassed;
        });
        // Each pose is off in one way. In order they give 31 for a turn of 0.1, 32 for a turn of
        // -0.1, 35 for a roll of 10, 34 for a nod of 0.1 and 36 for closed eyes. The looper is
        // idled after each frame so each tip is recorded before the next frame is fed.
        Faces.Face[] poses = {Faces.face(240, 320), Faces.face(240, 320), Faces.face(240, 320), Faces.face(240, 320), Faces.face(240, 320)};
        poses[0].turn = 0.1f;
        poses[1].turn = -0.1f;
        poses[2].roll = 10;
        poses[3].nod = 0.1f;
        poses[4].eyesClosed = true;
        for (Faces.Face pose : poses) {
            dispose.dispose(Faces.frame(480, 640, pose));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[31, 32, 35, 34, 36]", codes.toString());

        // A frontal face completes with tip 30 among the codes, a best live score above 0.8 and a
        // square crop.
        Await.until(() -> {
            dispose.dispose(Faces.person1());
            return !results.isEmpty();
        });
        assertTrue(codes.contains(30));
        assertTrue(scores.get(0) > 0.8f);
        assertEquals(results.get(0).getWidth(), results.get(0).getHeight());
        // One more frame after completion must add no second result.
        dispose.dispose(Faces.person1());
        settle();
        assertEquals(1, results.size());

        // A retry starts a new liveness window: a print is not told apart at once.
        Await.until(() -> System.currentTimeMillis() - dispose.startTime > 2000);
        // retry is called only after more than 2 s have passed since startTime. After it, three
        // grey frames 100 ms apart give no NOT_REAL_HUMAN, and a real face completes a second
        // time.
        dispose.retry();
        Bitmap print = Faces.grey(Faces.person1());
        for (int i = 0; i < 3; i++) {
            dispose.dispose(print);
            Await.sleep(100);
        }
        assertFalse(codes.contains(BaseImageCallBack.NOT_REAL_HUMAN));
        Await.until(() -> {
            dispose.dispose(Faces.person1());
            return results.size() == 2;
        });

        // Another instance shares the pose detector; once it is released, a failed pose task
        // still lets later frames in.
        new BaseImageDispose(app, disposeCallback).release();
        // After the other instance releases the shared detector, frames must still get through:
        // tip 10 arrives and isDisposing is false, so processing is not stuck.
        dispose.retry();
        Await.until(() -> {
            dispose.dispose(Faces.person1());
            shadowOf(Looper.getMainLooper()).idle();
            return codes.contains(10);
        });
        assertFalse(dispose.isDisposing);
        dispose.release();
    }

    @Test
    public void saveBaseImageAndTheDeprecatedCrop() {
        BaseImageDispose dispose = new BaseImageDispose(app, disposeCallback);
        // The crop of person1 is 250 px tall. The two-face frame gives null and reports -2, which
        // is the only code this test expects.
        Bitmap crop = dispose.cropFaceBitmapDeprecated(Faces.person1());
        assertEquals(250, crop.getHeight());
        assertNull(dispose.cropFaceBitmapDeprecated(twoFaces()));
        String folder = new File(app.getFilesDir(), "faces").getPath();
        // The last argument sets the saved width: the file folder/me.jpg is decoded as a JPEG 222
        // px wide.
        dispose.saveBaseImage(crop, folder, "me.jpg", 222);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeFile(folder + "/me.jpg", options);
        assertEquals(222, saved.getWidth());
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals("[-2]", codes.toString());
        dispose.release();
    }
}
