/*
 * Abstract receiver for a face-capture pipeline: status arrives as integer codes, including the
 * negative constants below, through onProcessTips.
 */
package com.ai.face.base.baseImage;

import android.graphics.Bitmap;

public abstract class BaseImageCallBack {
    /**
     * 没有检测到人脸
     */
    public static final int NO_FACE = -1;
    /**
     * 检测到多张人脸
     */
    public static final int MANY_FACE = -2;
    /**
     * 人脸太小
     */
    public static final int SMALL_FACE = -3;
    /**
     * 非真人
     */
    public static final int NOT_REAL_HUMAN = -4;
    /**
     * 真人
     */
    public static final int REAL_HUMAN = -5;
    /**
     * 结果对齐失败
     */
    public static final int AlIGN_FAILED = -6;
    public abstract void onProcessTips(int code);

    /**
     * Delivers the captured face image together with its best liveness score.
     */
    public abstract void onCompleted(Bitmap resultBitmap, float bestLiveScore);

}
