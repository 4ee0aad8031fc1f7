/*
 * Abstract hooks a search client implements and passes to
 * `SearchProcessBuilder.Builder.setCallBack`. A subclass must implement all five.
 */
package com.ai.face.faceSearch.search;

import android.graphics.Bitmap;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.List;

public abstract class SearchProcessCallBack {
    public abstract void onProcessTips(int code);

    public abstract void onFaceDetected(List<FaceSearchResult> result);

    public abstract void onMostSimilar(String faceName, float score, Bitmap bitmap);

    public abstract void onFaceMatched(List<FaceSearchResult> matchedResults, Bitmap bitmap);

    public abstract void onLog(String log);
}
