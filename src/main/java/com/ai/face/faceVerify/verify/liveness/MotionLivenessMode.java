package com.ai.face.faceVerify.verify.liveness;

/**
 * 动作活体检测模式：FAST 动作幅度小即可通过，ACCURACY 需要更大的动作
 */
public enum MotionLivenessMode {
    FAST, ACCURACY
}
