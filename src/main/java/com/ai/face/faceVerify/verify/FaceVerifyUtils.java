/*
 * Runs face verification through one VerifyProcess, which setDetectorParams creates from a
 * FaceProcessBuilder. setDetectorParams must run first. It warns about out-of-range settings,
 * corrects two of them, builds a FaceVerifyProcessor, then checks the base face quality. The frame
 * entry points pass ImageProxy frames, single bitmaps or IR plus RGB pairs to that processor.
 * Before initialization they log an error and return. pauseProcess and retryVerify call the
 * processor with no null check. evaluateFaceSimi does not use the processor.
 */
package com.ai.face.faceVerify.verify;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ImageProxy;

import app.deviceutil.DeviceInfo;

import com.ai.face.base.baseImage.FaceAIUtils;
import com.ai.face.lib.R;
import com.ndk.face.FaceAIModelInterface;

import facefeature.FaceEmbedder;

/**
 * 用于单独使用实时活体和实时人脸识别
 */
public class FaceVerifyUtils {
    /**
     * Null until setDetectorParams runs; each call to it replaces the processor.
     */
    private VerifyProcess detector;

    /**
     * 处理 ImageProxy 帧
     * 指定输入图像的旋转角度
     *
     * @param imageProxy 图像
     */
    public void goVerifyWithImageProxy(ImageProxy imageProxy, int rotationDegree) {
        // Goes through goVerify, so it shares that method's null check.
        goVerify(imageProxy, rotationDegree);
    }


    /**
     * 处理单帧 Bitmap
     *
     * @param rgbFaceBitmap 人脸图像
     */
    public void goVerifyWithBitmap(Bitmap rgbFaceBitmap) {
        // Without setDetectorParams the frame is dropped and only an error is logged.
        if (detector == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        detector.processBitmap(rgbFaceBitmap);
    }


    /**
     * <p>
     * 处理 CameraX 的 ImageProxy 帧，注意传入的旋转角度
     *
     * @param imageProxy     图像
     * @param rotationDegree 旋转角度
     */
    @Deprecated
    public void goVerify(ImageProxy imageProxy, int rotationDegree) {
        // Without setDetectorParams the frame is not passed on and only an error is logged.
        if (detector == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }
        detector.processImageProxy(imageProxy, rotationDegree);
    }


    /**
     * 同时处理彩色帧和红外帧。
     *
     * @param rgbFaceBitmap 彩色照片
     * @param irFaceBitmap  红外照片
     */
    public void goVerifyWithIR(Bitmap rgbFaceBitmap, Bitmap irFaceBitmap) {
        // A null bitmap makes the first getHeight call below throw, after this check.
        if (detector == null) {
            Log.e("AI", "没有初始化，init failed,please call faceDetectorUtils.setDetectorParams()");
            return;
        }

        // 尺寸检查，结果不影响流程
        if (rgbFaceBitmap.getHeight() <= 1280) {
            rgbFaceBitmap.getWidth();
        }
        if (irFaceBitmap.getHeight() <= 1280) {
            irFaceBitmap.getWidth();
        }

        if (irFaceBitmap.getWidth() == rgbFaceBitmap.getWidth()) {
            irFaceBitmap.getHeight();
            rgbFaceBitmap.getHeight();
        }

        // processFrames takes the infrared frame first, then the frame to verify.
        detector.processFrames(irFaceBitmap, rgbFaceBitmap);
    }


    /**
     * 暂停动作检测
     */
    public void pauseProcess() {
        // There is no null check, so calling this before setDetectorParams throws a
        // NullPointerException.
        detector.reportTimeout();
    }

    /**
     * 传参设置，检查参数范围
     *
     * @param builder 配置
     */
    public void setDetectorParams(FaceProcessBuilder builder) {
        // The corrections below change the FaceProcessBuilder object that was passed in; the
        // processor is built after them, as it reads the step size when it is built.
        //检测授权
        FaceAIModelInterface.checkLicense(builder.getLicense());
        // An Application context gets a toast; any other non-Activity context is only logged.
        if (!(builder.getContext() instanceof Activity)) {
            if (builder.getContext() instanceof Application) {
                Toast.makeText(builder.getContext(), R.string.context_type_error, Toast.LENGTH_SHORT).show();
            } else {
                Log.e("FaceAISDK", "Context Type should be Activity Context");
            }
        }

        // Warns without changing the value: 0.7 shows the toast and stays 0.7.
        if (builder.getThreshold() > 0.95f || builder.getThreshold() < 0.75f) {
            Toast.makeText(builder.getContext(), R.string.threshold_scope_tips, Toast.LENGTH_SHORT).show();
        }

        if (builder.getSilentLivenessThreshold() > 0.99f || builder.getSilentLivenessThreshold() < 0.8f) {
            Toast.makeText(builder.getContext(), R.string.silent_threshold_scope_tips, Toast.LENGTH_SHORT).show();
        }

        // Corrects the value: a step size of 3 or -1 becomes 0.
        if (builder.getMotionLivenessStepSize() > 2 || builder.getMotionLivenessStepSize() < 0) {
            builder.setMotionLivenessStepSize(0);
            Toast.makeText(builder.getContext(), R.string.liveness_step_size, Toast.LENGTH_SHORT).show();
        }

        // Corrects the value: 8000 or 2000 becomes 5000.
        if (builder.getCompareDurationTime() > 6000 || builder.getCompareDurationTime() < 3000) {
            builder.setCompareDurationTime(5000);
            Toast.makeText(builder.getContext(), R.string.compare_time_scope_tips, Toast.LENGTH_SHORT).show();
        }

        // Timeouts above 22 get a short toast and those below 9 a long one; in both cases the
        // value is kept.
        if (builder.getMotionLivenessTimeOut() > 22) {
            Toast.makeText(builder.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_SHORT).show();
        }

        if (builder.getMotionLivenessTimeOut() < 9) {
            Toast.makeText(builder.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_LONG).show();
        }
        // Built after the corrections above, so it sees the corrected step size and compare
        // duration.
        detector = new FaceVerifyProcessor(builder);


        if (!builder.isLivenessOnly()) {
            if (builder.getBaseBitmap() == null) {
                Toast.makeText(builder.getContext(), R.string.no_base_face_bitmap, Toast.LENGTH_LONG).show();
            } else {
                //检查基准人脸的质量
                FaceAIUtils faceAIUtils = FaceAIUtils.Companion.getInstance((Application) builder.getContext().getApplicationContext());
                // Only a failure is forwarded, to the builder's callback as onFailed(errorCode,
                // message); if no callback was set, getProcessCallBack returns null and that call
                // throws.
                faceAIUtils.checkFaceQuality(builder.getBaseBitmap(), new FaceAIUtils.Callback() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                    }

                    @Override
                    public void onFailed(String message, int errorCode) {
                        builder.getProcessCallBack().onFailed(errorCode, message);
                    }
                });
            }

        }
    }

    /**
     * 相似度评估
     */
    public float evaluateFaceSimi(Context context, Bitmap bitmap1, Bitmap bitmap2) {
        // Each call loads a new embedder from the assets and closes it after comparing, so no
        // state carries over between calls.
        FaceEmbedder faceEmbedder = new FaceEmbedder(context.getAssets());
        float similarity = faceEmbedder.compareBitmaps(bitmap1, bitmap2);
        faceEmbedder.close();
        return similarity;
    }

    /**
     * 释放资源
     */
    public void destroyProcess() {
        // Does nothing before setDetectorParams; the field keeps the released processor
        // afterwards.
        if (detector != null) {
            detector.release();
        }
    }

    public void retryVerify() {
        // There is no null check, so this throws a NullPointerException before setDetectorParams.
        detector.reset();
    }

    public void printInfo(Context context) {
        DeviceInfo.logDeviceInfo(context);
    }

    /**
     * 预览图片Bitmap的类型，分为IR和RGB
     */
    public enum BitmapType {
        IR, RGB
    }
}
