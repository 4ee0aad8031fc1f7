/*
 * Reads build properties of the device and the signing certificate of the running app, and returns
 * each one as a String from a static getter. logDeviceInfo calls all of the getters and writes
 * their results to the log under one tag. Only getSignatureSha1 needs a Context and can fail. When
 * it fails it returns null, and the log line then shows "null".
 */
package app.deviceutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * 设备信息工具类
 * 职责：封装设备识别
 */
public abstract class DeviceInfo {
    /**
     * 设备信息打印
     *
     * @param context 调用方 Context
     */
    public static void logDeviceInfo(Context context) {
        // All six lines use Log.e with the same tag, so they can be filtered together.
        Log.e("系统信息", "DeviceInfo：" + getDeviceSummary());
        Log.e("系统信息", "签名SHA1：" + getSignatureSha1(context));
        Log.e("系统信息", "设备标识：" + getFingerprint());
        Log.e("系统信息", "设备厂商：" + getBrand());
        Log.e("系统信息", "设备型号：" + getModel());
        Log.e("系统信息", "系统版本号：" + getOsVersion());
    }

    /**
     * 获取设备标识
     */
    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }

    /**
     * 获取设备摘要（系统版本*型号*品牌）
     */
    public static String getDeviceSummary() {
        // Joins release, model and brand with '*'; for example, release 12, model ABC and brand
        // XYZ give "12*ABC*XYZ".
        return Build.VERSION.RELEASE
                + "*" + Build.MODEL
                + "*" + Build.BRAND;
    }

    /**
     * 获取 APP 的签名 SHA1
     *
     * @param context
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static String getSignatureSha1(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature in the array is hashed; any further signing certificates
            // are ignored.
            Signature sign = info.signatures[0];
            byte[] signBytes = sign.toByteArray();
            // SHA-1 gives 20 bytes, so the loop below builds 20 hex pairs.
            byte[] sha1Bytes = MessageDigest.getInstance("SHA1")
                    .digest(signBytes);
            StringBuilder hexString = new StringBuilder();
            for (byte b : sha1Bytes) {
                // Masking with 0xFF maps negative bytes into 0–255, so byte -1 becomes "FF"
                // instead of a sign-extended "FFFFFFFF". A one-digit result, such as "A" for 10,
                // is padded to "0A" below.
                String str = Integer.toHexString(0xFF & b).toUpperCase(Locale.US);
                if (str.length() == 1) {
                    hexString.append("0");
                }
                hexString.append(str).append(":");
            }
            String result = hexString.toString();
            // Drops the trailing colon and leaves 20 pairs joined by 19 colons, 59 characters in
            // all.
            return result.substring(0, result.length() - 1);
        } catch (Exception e) {
            // Any failure, such as a failed package lookup, an empty signature array or an
            // unavailable algorithm, prints the stack trace and yields null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取设备系统版本号
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取设备型号
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取设备生产厂商
     */
    public static String getBrand() {
        return Build.BRAND;
    }
}
