package com.ndk.face;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's native model library. loadAIModel and releaseAIModel are a
 * reversible encoding (UTF-8 bytes as hex), so a value stored through one comes back through
 * the other. checkLicense stands for the licence server and always refuses.
 */
public final class FaceAIModelInterface {
    public static String loadAIModel(String value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String releaseAIModel(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static boolean checkLicense(String license) {
        return false;
    }
}
