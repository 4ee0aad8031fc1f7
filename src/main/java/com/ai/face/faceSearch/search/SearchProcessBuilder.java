/*
 * Holds the settings for a face search run. They are set through the nested `Builder` and copied
 * once into final fields that the accessors read.
 */
package com.ai.face.faceSearch.search;

import android.content.Context;

/**
 * 人脸搜索流程的配置参数：阈值、回调、多人脸、相机类型等。
 */
public class SearchProcessBuilder {
    public enum CameraType {SYS_CAMERA, UVC_CAMERA}

    private final Context context;
    /**
     * Neither this class nor `Builder` enforces that range; the default is 0.88.
     */
    private final float threshold;  // 搜索阈值，0.85到0.95之间
    private final SearchProcessCallBack callBack;
    private final boolean multiFace;
    private final boolean displayOrientation; // 相机帧是否镜像
    private final CameraType cameraType;

    /**
     * Copies every builder field, so later changes to the builder do not reach this instance.
     */
    public SearchProcessBuilder(Builder builder) {
        this.context = builder.context;
        this.threshold = builder.threshold;
        this.callBack = builder.callBack;
        this.multiFace = builder.multiFace;
        this.displayOrientation = builder.displayOrientation;
        this.cameraType = builder.cameraType;
    }

    public Context context() {
        return context;
    }

    public float threshold() {
        return threshold;
    }

    public SearchProcessCallBack callBack() {
        return callBack;
    }

    public boolean isMultiFace() {
        return multiFace;
    }

    public boolean displayOrientation() {
        return displayOrientation;
    }

    public CameraType cameraType() {
        return cameraType;
    }

    public static class Builder {
        private final Context context;
        /**
         * Defaults are a 0.88 threshold, single face, no mirroring and the system camera.
         * `callBack` stays null unless it is set.
         */
        private float threshold = 0.88f;
        private SearchProcessCallBack callBack;
        private boolean multiFace = false;
        private boolean displayOrientation = false;
        private CameraType cameraType = CameraType.SYS_CAMERA;

        //必需填入上下文
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setCallBack(SearchProcessCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        public Builder setMultiFace(boolean multiFace) {
            this.multiFace = multiFace;
            return this;
        }

        public Builder setDisplayOrientation(boolean displayOrientation) {
            this.displayOrientation = displayOrientation;
            return this;
        }

        public Builder setCameraType(CameraType cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        /**
         * Each call takes a fresh copy of the current values, so one builder can produce several
         * configurations.
         */
        public SearchProcessBuilder create() {
            return new SearchProcessBuilder(this);
        }
    }
}
