/*
 * Runs the face SDK the way an app would, under Robolectric. It enrols one photo into the search
 * library, then builds a `FaceSearchProcessor` and waits until its library is non-empty. It then
 * feeds two frames to the processor, repeating each frame until a callback has written a result.
 * Finally it verifies each frame against a base image made from the enrolled photo, using a fresh
 * `FaceVerifyUtils` per frame. The callbacks and the waiting checks share two fields,
 * `searchResult` and `verified`, and each is reset before its frame.
 */
package example;

import android.app.Application;
import android.graphics.Bitmap;

import com.ai.face.faceSearch.search.FaceSearchImagesManger;
import com.ai.face.faceSearch.search.FaceSearchProcessor;
import com.ai.face.faceSearch.search.SearchProcessBuilder;
import com.ai.face.faceSearch.search.SearchProcessCallBack;
import com.ai.face.faceSearch.utils.FaceSearchResult;
import com.ai.face.faceVerify.verify.FaceProcessBuilder;
import com.ai.face.faceVerify.verify.FaceVerifyUtils;
import com.ai.face.faceVerify.verify.ProcessCallBack;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import testsupport.Await;
import testsupport.Faces;

/**
 * The SDK used as an app would, with Robolectric as the host: enrol a face, search for it, and
 * verify it against its base image. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceSdkExample {
    /**
     * Written only by the search callbacks, by `onProcessTips` on code -2 or by `onMostSimilar`. A
     * non-empty value is what each frame's wait checks for.
     */
    private final StringBuilder searchResult = new StringBuilder();
    /**
     * Boxed so that null can mean no verdict yet, which is distinct from a verdict of false.
     */
    private Boolean verified;

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Faces.Face moved = Faces.face(220, 300);
        moved.width = 210;
        // `firstAgain` and `second` are the two frames searched and verified below; `firstPhoto`
        // is the one enrolled.
        Bitmap firstPhoto = Faces.person1(), firstAgain = Faces.frame(480, 640, moved), second = Faces.person2();

        // 1. Enrol the first face in the 1:N search library.
        File image = new File(app.getFilesDir(), "faces/first.jpg");
        // Stores the photo in the library under a path in the app's files directory. Both
        // callbacks only print, so a failure here shows up later as the wait at the empty-library
        // check never being met.
        FaceSearchImagesManger.Companion.getInstance(app).insertOrUpdateFaceImage(firstPhoto, image.getPath(), new FaceSearchImagesManger.Callback() {
            @Override
            public void onSuccess() {
                System.out.println("library: enrolled " + image.getName());
            }

            @Override
            public void onFailed(String msg) {
                System.out.println("library: " + msg);
            }
        });

        // 2. Search camera frames for it.
        FaceSearchProcessor search = new FaceSearchProcessor(new SearchProcessBuilder.Builder(app).setCallBack(new SearchProcessCallBack() {
            @Override
            public void onProcessTips(int code) {
                // Code -2 is recorded as "no match". Writing anything here ends the wait for the
                // current frame, the same as a similarity result does.
                if (code == -2) searchResult.append("no match");
            }

            @Override
            public void onFaceDetected(List<FaceSearchResult> result) {
            }

            @Override
            public void onMostSimilar(String faceName, float score, Bitmap bitmap) {
                searchResult.append(String.format("most similar %s (score %.3f)", faceName, score));
            }

            @Override
            public void onFaceMatched(List<FaceSearchResult> matchedResults, Bitmap bitmap) {
            }

            @Override
            public void onLog(String log) {
                System.out.println("search log: " + log);
            }
        }).create());
        // `faceEntries` is filled by `AbstractFaceProcessor`'s observer on `system_search_log`.
        // Searching starts only once the enrolled face has reached the processor's library.
        Await.until(() -> !search.getFaceEntries().isEmpty());
        for (Bitmap frame : new Bitmap[]{firstAgain, second}) {
            // Cleared so that the previous frame's text cannot satisfy this frame's check.
            searchResult.setLength(0);
            Await.until(() -> {
                // The frame is submitted from inside the check, so it is submitted again each time
                // the check runs until a callback has written a result. The second bitmap is
                // passed as null.
                search.processBitmap(frame, null);
                return searchResult.length() > 0;
            });
            // `frame == second` compares references and only picks the label for the printout.
            System.out.println("search " + (frame == second ? "second" : "first") + " face: " + searchResult);
        }

        // 3. Verify frames against the first face's base image, with no liveness check.
        Bitmap base = Faces.baseFace(firstPhoto);
        for (Bitmap frame : new Bitmap[]{firstAgain, second}) {
            // Cleared so the check below waits for this frame's own verdict.
            verified = null;
            FaceVerifyUtils verify = new FaceVerifyUtils();
            // Liveness `NONE` skips any motion or silent check, so a single still bitmap can reach
            // a verdict. The compare duration is set to 3000.
            verify.setDetectorParams(new FaceProcessBuilder.Builder(app)
                    .setLivenessType(MotionLivenessType.NONE)
                    .setBaseBitmap(base)
                    .setCompareDurationTime(3000)
                    .setProcessCallBack(new ProcessCallBack() {
                        @Override
                        public void onFailed(int code, String message) {
                            System.out.println("verify failed " + code + ": " + message);
                        }

                        @Override
                        public void onProcessTips(int code) {
                        }

                        @Override
                        public void onTimeCountDown(float percent) {
                        }

                        @Override
                        public void onVerifyMatched(boolean isMatched, float similarity, float liveScore, Bitmap bitmap) {
                            // Setting this ends the wait for the current frame.
                            verified = isMatched;
                            System.out.printf("verify %s face: matched=%b similarity=%.3f%n", frame == second ? "second" : "first", isMatched, similarity);
                        }

                        @Override
                        public void onLivenessDetected(float liveScore, Bitmap bitmap) {
                        }
                    }).create());
            Await.until(() -> {
                verify.goVerifyWithBitmap(frame);
                // Pauses between submissions so the callback has time to set `verified`.
                Await.sleep(100);
                return verified != null;
            });
            // Released before the next frame builds its own verifier.
            verify.destroyProcess();
        }
    }
}
