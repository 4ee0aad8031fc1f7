/*
 * Collects a search's reports for tests to assert on: tips and log lines pile up in arrival order,
 * while the most-similar name and score and the matched list keep only the latest report.
 */
package testsupport;

import android.graphics.Bitmap;

import com.ai.face.faceSearch.search.SearchProcessCallBack;
import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.ArrayList;
import java.util.List;

/** Records what the search reports; all calls come on the main thread. */
public class SearchRecorder extends SearchProcessCallBack {
    public final List<Integer> tips = new ArrayList<>();
    public final List<String> logs = new ArrayList<>();
    public String mostSimilar;
    public float score;
    public List<FaceSearchResult> matched;

    @Override
    public void onProcessTips(int code) {
        tips.add(code);
    }

    /**
     * Detected faces are not recorded.
     */
    @Override
    public void onFaceDetected(List<FaceSearchResult> result) {
    }

    @Override
    public void onMostSimilar(String faceName, float score, Bitmap bitmap) {
        this.mostSimilar = faceName;
        this.score = score;
    }

    @Override
    public void onFaceMatched(List<FaceSearchResult> matchedResults, Bitmap bitmap) {
        // Copied, so later changes to the caller's list leave the record as it was.
        this.matched = new ArrayList<>(matchedResults);
    }

    @Override
    public void onLog(String log) {
        logs.add(log);
    }
}
