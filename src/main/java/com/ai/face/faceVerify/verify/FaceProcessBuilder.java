/*
 * Holds the settings for one face verification run: thresholds, base face image, liveness options,
 * camera type, license and callback. Callers set values on the nested Builder, which starts from
 * defaults, and create() copies them into a new FaceProcessBuilder. Most fields are then final.
 * Step size and compare duration keep setters, so a consumer such as
 * FaceVerifyUtils.setDetectorParams can correct them after building.
 */
package com.ai.face.faceVerify.verify;

import android.content.Context;
import android.graphics.Bitmap;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;

/**
 * <p>
 * 人脸验证流程的配置参数：
 * 如：动作活体的步骤数、超时时间、阈值等。
 */

public class FaceProcessBuilder {
    /**
     * This type is separate from SearchProcessBuilder.CameraType, so values of the two enums are
     * not interchangeable.
     */
    public enum CameraType {SYS_CAMERA, UVC_CAMERA}

    /**
     * FaceVerifyUtils.setDetectorParams shows a toast when this is outside 0.75 to 0.95 but keeps
     * the value.
     */
    public final float threshold;       // 识别阈值
    /**
     * A value outside 0.8 to 0.99 only triggers a toast in setDetectorParams.
     */
    public final float silentLivenessThreshold; // 静默活体阈值，默认0.88
    public final Bitmap baseBitmap;    // 基准人脸图片
    public final Context context;
    /**
     * In seconds, as the Builder setter's parameter shows; above 22 or below 9 only triggers a
     * toast.
     */
    public final int motionLivenessTimeOut;  //动作活检的超时时间
    /**
     * Not final, but no setter exists, so it is fixed once built.
     */
    public boolean livenessOnly;   //为true时不检查基准人脸
    public final ProcessCallBack processCallBack; //动作活体过程中的回调
    public final MotionLivenessType livenessType;
    public final MotionLivenessMode livenessDetectionMode; //活体检测的模式
    public final CameraType cameraType; //相机类型
    public final String license;
    public final int exceptMotionLivelessType; // 排除的动作活体类型，默认-1
    /**
     * setDetectorParams resets it to 5000 when it is outside 3000 to 6000.
     */
    public int compareDurationTime;//比对时长
    /**
     * setDetectorParams resets it to 0 when it is outside 0 to 2.
     */
    public int motionLivenessStepSize; // 动作活体步骤数

    /**
     * Copies each Builder field once; later changes to the Builder do not reach an object already
     * built.
     */
    public FaceProcessBuilder(Builder builder) {
        this.cameraType = builder.cameraType;
        this.context = builder.context;
        this.livenessDetectionMode = builder.livenessDetectionMode;
        this.baseBitmap = builder.baseBitmap;
        this.processCallBack = builder.processCallBack;
        this.threshold = builder.threshold;
        this.exceptMotionLivelessType = builder.exceptMotionLivelessType;
        this.motionLivenessTimeOut = builder.motionLivenessTimeOut;
        this.motionLivenessStepSize = builder.motionLivenessStepSize;
        this.silentLivenessThreshold = builder.silentLivenessThreshold;
        this.livenessType = builder.livenessType;
        this.license = builder.license;
        this.livenessOnly = builder.livenessOnly;
        this.compareDurationTime = builder.compareDurationTime;
    }

    //排除的动作活体类型
    public int getExceptMotionLivelessType() {
        return exceptMotionLivelessType;
    }

    //支持的活体类型

    public MotionLivenessType getLivenessType() {
        return livenessType;
    }

    //动作活体检测的模式
    public MotionLivenessMode getLivenessDetectionMode() {
        return livenessDetectionMode;
    }

    //上下文
    public Context getContext() {
        return context;
    }

    //动作活体检测的超时时间
    public int getMotionLivenessTimeOut() {
        return motionLivenessTimeOut;
    }

    //活体检测回调
    public ProcessCallBack getProcessCallBack() {
        return processCallBack;
    }

    //阈值
    public float getThreshold() {
        return threshold;
    }

    //静默活体阈值
    public float getSilentLivenessThreshold() {
        return silentLivenessThreshold;
    }

    //基准人脸图片
    public Bitmap getBaseBitmap() {
        return baseBitmap;
    }

    //为true时不检查基准人脸
    public boolean isLivenessOnly() {
        return livenessOnly;
    }

    public int getCompareDurationTime() {
        return compareDurationTime;
    }

    public int getMotionLivenessStepSize() {
        return motionLivenessStepSize;
    }

    /**
     * Used by setDetectorParams to replace an out-of-range step size before the processor is
     * created.
     */
    public void setMotionLivenessStepSize(int motionLivenessStepSize) {
        this.motionLivenessStepSize = motionLivenessStepSize;
    }

    /**
     * Used by setDetectorParams to replace an out-of-range compare duration with 5000.
     */
    public void setCompareDurationTime(int compareDurationTime) {
        this.compareDurationTime = compareDurationTime;
    }

    public String getLicense() {
        return license;
    }

    public static class Builder {
        /**
         * Not checked for null here; setDetectorParams uses it for toasts and reads its
         * application context.
         */
        private Context context; //上下文
        private float threshold = 0.85f; //识别阈值
        private float silentLivenessThreshold = 0.88f; //静默活体阈值
        /**
         * Stays null unless set; with livenessOnly false, a null base image leads to a toast in
         * setDetectorParams instead of a quality check.
         */
        private Bitmap baseBitmap;  //动作活检的基准人脸图
        private int motionLivenessTimeOut = 20;  //动作活检的超时时间,默认20
        private ProcessCallBack processCallBack; //动作活检过程中的回调
        /**
         * Has no default, so it stays null unless set.
         */
        private MotionLivenessType livenessType;   //动作活体类型
        private MotionLivenessMode livenessDetectionMode = MotionLivenessMode.FAST; //活体检测模式，默认FAST
        private int exceptMotionLivelessType = -1; // 排除的动作活体类型，默认-1
        private boolean livenessOnly = false; //为true时不需要基准人脸
        private int compareDurationTime = 5000; //比对时长
        private int motionLivenessStepSize = 2;//动作活体检测的步骤数
        /**
         * Stays null unless set; setDetectorParams passes it to FaceAIModelInterface.checkLicense.
         */
        private String license; // 授权 license
        private CameraType cameraType = CameraType.SYS_CAMERA;//相机类型

        //必需填入上下文
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCompareDurationTime(int compareDurationTime) {
            this.compareDurationTime = compareDurationTime;
            return this;
        }

        public Builder setCameraType(CameraType cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        public Builder setSilentLivenessThreshold(float silentLivenessThreshold) {
            this.silentLivenessThreshold = silentLivenessThreshold;
            return this;
        }

        public Builder setLivenessOnly(boolean livenessOnly) {
            this.livenessOnly = livenessOnly;
            return this;
        }

        public Builder setLivenessType(MotionLivenessType livenessType) {
            this.livenessType = livenessType;
            return this;
        }

        public Builder setLicenseKey(String license) {
            this.license = license;
            return this;
        }

        public Builder setLivenessDetectionMode(MotionLivenessMode livenessDetectionMode) {
            this.livenessDetectionMode = livenessDetectionMode;
            return this;
        }

        public Builder setExceptMotionLivelessType(int exceptMotionLivelessType) {
            this.exceptMotionLivelessType = exceptMotionLivelessType;
            return this;
        }

        public Builder setMotionLivenessStepSize(int motionLivenessStepSize) {
            this.motionLivenessStepSize = motionLivenessStepSize;
            return this;
        }

        public Builder setMotionLivenessTimeOut(int seconds) {
            this.motionLivenessTimeOut = seconds;
            return this;
        }

        public Builder setProcessCallBack(ProcessCallBack processCallBack) {
            this.processCallBack = processCallBack;
            return this;
        }

        /**
         * 待比对的人脸图像。
         *
         * @param srcImage 图像
         */
        public Builder setBaseBitmap(Bitmap srcImage) {
            this.baseBitmap = srcImage;
            return this;
        }


        /**
         * 设置识别阈值。
         *
         * @param threshold 阈值
         */
        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        /**
         * Each call builds a new, separate object from the current values, so one Builder can
         * produce several configurations.
         */
        public FaceProcessBuilder create() {
            return new FaceProcessBuilder(this);
        }

    }
}
