package config;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessType;

import app.deviceutil.DeviceInfo;

/**
 * The SDK's settings for the host app: the current liveness setup and facts about the app.
 * One instance; it keeps the application context it was last given.
 */
public final class VerifyConfig {
    public static final VerifyConfig INSTANCE = new VerifyConfig();
    private Context context;
    public boolean baseImageMode;
    public MotionLivenessType livenessType = MotionLivenessType.NONE;

    public static VerifyConfig getInstance(Context context) {
        INSTANCE.context = context.getApplicationContext();
        return INSTANCE;
    }

    /**
     * @param baseImageMode true while base-face images are made, false while verifying
     */
    public void updateConfig(Context context, boolean baseImageMode, MotionLivenessType livenessType) {
        this.baseImageMode = baseImageMode;
        this.livenessType = livenessType;
    }

    /**
     * Whether the host app is a debuggable build.
     */
    public boolean isDebugMode(Context context) {
        // Kept for getSignature: the usage check reaches this instance without getInstance.
        this.context = context.getApplicationContext();
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The package file that holds the app's models.
     */
    public String getModelPath(Context context) {
        return context.getApplicationInfo().sourceDir;
    }

    /**
     * The SHA1 of the app's signing certificate.
     */
    public String getSignature() {
        return DeviceInfo.getSignatureSha1(context);
    }
}
