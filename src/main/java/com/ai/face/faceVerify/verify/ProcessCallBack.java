package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;

public abstract class ProcessCallBack {
    public abstract void onFailed(int code, String message);

    public abstract void onProcessTips(int code);

    /**
     * @param percent the part of the motion liveness time that is left, 1 when it ran out
     */
    public abstract void onTimeCountDown(float percent);

    public abstract void onVerifyMatched(boolean isMatched, float similarity, float liveScore, Bitmap bitmap);

    public abstract void onLivenessDetected(float liveScore, Bitmap bitmap);
}
