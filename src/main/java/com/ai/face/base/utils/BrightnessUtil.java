package com.ai.face.base.utils;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * Sets the screen brightness of an Activity's window; other contexts have no window to set.
 */
public final class BrightnessUtil {
    public static void setDarkBrightness(Context context) {
        setBrightness(context, 0.01f);
    }

    public static void setWhiteBrightness(Context context) {
        setBrightness(context, 1f);
    }

    private static void setBrightness(Context context, float brightness) {
        if (context instanceof Activity) {
            WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
            params.screenBrightness = brightness;
            ((Activity) context).getWindow().setAttributes(params);
        }
    }
}
