/*
 * Gates face search on a model signature check and a stored usage count. getInstance creates one
 * shared instance and, on that first call only, fills the static fields: the allowed signature
 * list from resources, the values FaceAIModelInterface.loadAIModel returns for the package name
 * and the model path, the config signature, and the cooldown. runSearchCheck runs before a search
 * at most once per cooldown window. A signature outside the list raises a counter kept in the
 * analysis-log table under TAG and escalates warnings as it grows. A listed signature picks fixed
 * notice and forbidden times. The static isShowing flag keeps showModelExpired from opening a
 * second dialog while one is still open.
 */
package com.ai.face.faceSearch.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ai.face.base.utils.BrightnessUtil;
import com.ai.face.core.db.DatabaseManger;
import com.ai.face.lib.R;
import com.ndk.face.FaceAIModelInterface;

import java.util.Arrays;
import java.util.List;

import analysis.AnalysisLog;
import app.deviceutil.DeviceInfo;
import settings.ToastSettings;

public final class SearchModelChecker extends ToastSettings {
    /**
     * Created by the first getInstance call and returned by every later call.
     */
    public static SearchModelChecker modelCheckUtil = null;
    public static String modelSign, sdkModelSign;
    public static List signAllowList;
    /**
     * getInstance appends the debug flag once; the resulting string is also the record name the
     * usage counter is stored under, so a changed TAG starts a new count.
     */
    public static String TAG = "Lili0loO0sI";
    public static String checkSignature;
    // 两次检测之间的冷却时间（秒），调试模式下为150
    public static int timeoutSeconds = 80;
    /**
     * In milliseconds; starting at 0 makes the first runSearchCheck always pass the cooldown test.
     */
    public long lastCallTime = 0;
    public static boolean isShowing = false;

    // 首次调用时读取模型签名和配置
    public static SearchModelChecker getInstance(Context context) {
        if (modelCheckUtil == null) {
            modelCheckUtil = new SearchModelChecker();
            // Concatenating a boolean appends "true" or "false"; the null check above keeps TAG
            // from growing on later calls.
            TAG = TAG + config.isDebugMode(context);
            signAllowList = Arrays.asList(context.getResources().getStringArray(R.array.SEARCH_AI_MODEL_SIGN)); //获取允许的模型签名
            // modelSign and sdkModelSign are only compared later, against signAllowList, the
            // switch cases and the contains checks.
            modelSign = FaceAIModelInterface.loadAIModel(context.getPackageName());
            sdkModelSign = FaceAIModelInterface.loadAIModel(config.getModelPath(context));
            checkSignature = config.getSignature();
            if (config.isDebugMode(context)) {
                timeoutSeconds = 150;
            }
            DeviceInfo.logDeviceInfo(context);
        }
        return modelCheckUtil;
    }


    /**
     * Both limits are Unix times in seconds, compared with the current time. Past forbiddenInSec
     * with no dialog open, it shows a dialog, logs and dims the screen. Otherwise, past
     * noticeInSec, it shows a toast and logs. Before noticeInSec it does nothing. While a dialog
     * is open, a second call falls through to the notice test and toasts instead.
     */
    public static void showModelExpired(final Context context, long noticeInSec, long forbiddenInSec) {
        if (System.currentTimeMillis() / 1000 > forbiddenInSec && !isShowing) {
            isShowing = true;
            // The dialog cannot be cancelled, and isShowing is cleared only by its single button,
            // after the browser intent starts.
            new AlertDialog.Builder(context).setTitle(R.string.load_model_error_tips_title)
                    .setMessage(R.string.load_model_error_tips_content)
                    .setCancelable(false)
                    .setPositiveButton("Go", (dialog, which) -> {
                        Uri uri = Uri.parse("https://vendor.example/releases");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(uri);
                        context.startActivity(intent);
                        isShowing = false;
                    }).show();
            logError(context);
            BrightnessUtil.setDarkBrightness(context);
        } else if (System.currentTimeMillis() / 1000 > noticeInSec) {
            Toast.makeText(context, R.string.load_model_error_tips_content, Toast.LENGTH_SHORT).show();
            Log.e(TAG, context.getResources().getString(R.string.load_model_error_tips_content));
            logError(context);
        }
        context.getResources().getString(R.string.update_sdk_tips_content);
    }

    /**
     * The blank lines around the message make it stand out in the log.
     */
    public static void logError(Context context) {
        Log.e(TAG, "\n\n");
        Log.e(TAG, context.getString(R.string.load_model_error_tips_content));
        Log.e(TAG, "\n\n");
    }


    /**
     * 搜索前检测模型签名和使用次数
     */
    public void runSearchCheck(Context context, SearchProcessBuilder.CameraType type) {
        // With timeoutSeconds at 80, a call 50 s after the last accepted one returns at once.
        // Rejected calls do not update lastCallTime, so they never extend the wait.
        if (System.currentTimeMillis() - lastCallTime < timeoutSeconds * 1000L) {
            // 冷却时间内不重复检测
            return;
        }
        // A non-Activity context only gets a toast; the check still goes on.
        if (!(context instanceof Activity)) {
            Toast.makeText(context, R.string.context_type_error, Toast.LENGTH_SHORT).show();
        }

        // Stamped before the checks, so every path below starts a new cooldown.
        lastCallTime = System.currentTimeMillis();
        if (!signAllowList.contains(modelSign)) {   //模型签名不在允许列表中
            if (!config.isDebugMode(context)) {
                Toast.makeText(context, R.string.not_debug_mode_powered_tips, Toast.LENGTH_SHORT).show();
            }

            if (Build.VERSION.SDK_INT > 37) {
                context.getResources().getString(R.string.update_sdk_tips_content);
                Toast.makeText(context, R.string.update_sdk_tips_content, Toast.LENGTH_SHORT).show();
            }

            final DatabaseManger.Companion databaseManager = DatabaseManger.Companion;
            // The count is stored in the form loadAIModel returns and read back through
            // releaseAIModel; if that text is not a decimal integer, parseInt throws and the check
            // ends there.
            AnalysisLog findObj = databaseManager.getInstance(context).logDao().getAnalysisLogByName(TAG);
            if (findObj == null) {
                //首次使用，记录次数1
                String x = FaceAIModelInterface.loadAIModel("1");
                // The first unlisted use stores a count of 1.
                databaseManager.getInstance(context).logDao().insertAnalysisLog(new AnalysisLog(TAG, x));
            } else {
                //读取已记录的使用次数，加一后保存
                int value = Integer.parseInt(FaceAIModelInterface.releaseAIModel(findObj.getValues()));
                int kkk = value + 1; // 自增后的次数
                String vvv = FaceAIModelInterface.loadAIModel(String.valueOf(kkk));
                databaseManager.getInstance(context).logDao().insertAnalysisLog(new AnalysisLog(TAG, vvv));
                // Thresholds are tested highest first, so each count takes one branch: 1039 or
                // more shows the dialog, then sets white brightness; 806 to 1038 shows the dialog
                // only; 537 to 805 gives a long toast; lower counts do nothing. Passing now minus
                // 1 as both limits makes the forbidden test in showModelExpired true at once.
                if (kkk > 1038) {
                    showModelExpired(context, System.currentTimeMillis() / 1000 - 1, System.currentTimeMillis() / 1000 - 1);
                    BrightnessUtil.setWhiteBrightness(context);
                } else if (kkk > 805) {
                    showModelExpired(context, System.currentTimeMillis() / 1000 - 1, System.currentTimeMillis() / 1000 - 1);
                } else if (kkk > 536) {
                    Toast.makeText(context, R.string.load_model_error_tips_content, Toast.LENGTH_LONG).show();
                    Log.e(TAG, context.getResources().getString(R.string.load_model_error_tips_content));
                    logError(context);
                }
            }
        } else {
            // The switch has no default, so a listed signature without a case gets no further
            // check.
            switch (modelSign) {
                case "cc7c7f90bb90d14056bc39edfc6bc0b9f58893b36e11b88979849550229af3cb":
                    // The first case tests sdkModelSign, then checkSignature, then the camera
                    // type. Any failure calls noticeModelExpired; only a system camera with both
                    // matches reaches showModelExpired.
                    if (!sdkModelSign.contains("9cb256bb0d7b002b3cc02dd79e90eba7381866efdb37a8cedc8b04769f8121d")) {
                        noticeModelExpired(context, 1755240987, 1757423123);
                    } else if (!checkSignature.contains("0b2b670db6d009fb1612c12")) {
                        noticeModelExpired(context, 1755240987, 1757423123);
                    } else if (!type.equals(SearchProcessBuilder.CameraType.SYS_CAMERA)) {
                        noticeModelExpired(context, 1755240987, 1757423123);
                    } else {
                        showModelExpired(context, 1755240987, 1757423123);
                    }
                    break;
                case "d3de1f8bf12ea992819fedac21c226e4":
                    showModelExpired(context, 1754988723, 1755608723);
                    break;
                case "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33":
                    showModelExpired(context, 1757598895, 1770190899);
                    break;
                case "4d50378d56a401238378e89ed9b05b6deb4962b55c3d64321eff969bdc9745f4":
                    showModelExpired(context, 1757598895, 1770143894);
                    break;
                case "9ee1f478d2c8883f7878f920e50d87a5":
                    noticeModelExpired(context, 1792027429, 1823563429);
                    break;
            }
        }
    }
}
