/*
 * Collects a verification's reports for tests: failure codes, tips and countdown percents pile up
 * in arrival order in copy-on-write lists, and the latest match result, scores and bitmap sit in
 * volatile fields another thread can read.
 */
package testsupport;

import android.graphics.Bitmap;

import com.ai.face.faceVerify.verify.ProcessCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records what the verification reports. */
public class VerifyRecorder extends ProcessCallBack {
    public final List<Integer> tips = new CopyOnWriteArrayList<>();
    public final List<Integer> failures = new CopyOnWriteArrayList<>();
    public final List<Float> countdown = new CopyOnWriteArrayList<>();
    /**
     * Boxed, so null means onVerifyMatched has not been called yet.
     */
    public volatile Boolean matched;
    /**
     * liveScore stays -1 until the match or liveness callback sets it; whichever comes later wins.
     */
    public volatile float similarity, liveScore = -1;
    public volatile Bitmap bitmap;

    @Override
    public void onFailed(int code, String message) {
        failures.add(code);
    }

    @Override
    public void onProcessTips(int code) {
        tips.add(code);
    }

    @Override
    public void onTimeCountDown(float percent) {
        countdown.add(percent);
    }

    @Override
    public void onVerifyMatched(boolean isMatched, float similarity, float liveScore, Bitmap bitmap) {
        this.matched = isMatched;
        this.similarity = similarity;
        this.liveScore = liveScore;
        this.bitmap = bitmap;
    }

    @Override
    public void onLivenessDetected(float liveScore, Bitmap bitmap) {
        this.liveScore = liveScore;
        this.bitmap = bitmap;
    }
}
