package settings;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.ai.face.lib.R;

import config.VerifyConfig;

/**
 * When the SDK shows toasts of its own, and the notice before a model expires.
 */
public class ToastSettings {
    public static final ToastSettings INSTANCE = new ToastSettings();
    public static final VerifyConfig config = VerifyConfig.INSTANCE;

    /**
     * Error toasts are for developers: they show in debuggable builds only.
     */
    public boolean isToastEnabled(Context context) {
        return config.isDebugMode(context);
    }

    /**
     * Both arguments are epoch seconds. Past noticeInSec a toast and a log; never a dialog.
     */
    public static void noticeModelExpired(Context context, long noticeInSec, long forbiddenInSec) {
        long now = System.currentTimeMillis() / 1000;
        if (now > noticeInSec) {
            int tips = now > forbiddenInSec ? R.string.load_model_error_tips_content : R.string.update_sdk_tips_content;
            Toast.makeText(context, tips, Toast.LENGTH_LONG).show();
            Log.e("ToastSettings", context.getString(tips));
        }
    }
}
