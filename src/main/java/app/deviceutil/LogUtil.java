/*
 * Logging hooks for debug, warning and verbose messages; every method ignores its arguments and
 * does nothing.
 */
package app.deviceutil;

/**
 * 日志工具类
 * 各方法均为空实现
 */
abstract public class LogUtil {
    public static void logDebug(String log, String message) {
    }

    public static void logWarning(String log, String message) {
    }

    public static void logVerbose(String log, String message) {
    }
}
