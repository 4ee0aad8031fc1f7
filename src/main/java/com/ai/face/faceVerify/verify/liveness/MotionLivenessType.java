/*
 * The liveness check kinds a verify flow can be configured with.
 */
package com.ai.face.faceVerify.verify.liveness;

/**
 * 活体检测类型：无、动作、静默、静默加动作、红外、红外加动作
 */
public enum MotionLivenessType {
    NONE, MOTION, SILENT, SILENT_MOTION, IR, IR_MOTION
}
