/*
 * Decodes Base64 text to a UTF-8 string.
 */
package io.norrivo.vpn.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class SecUtils {
    public static String Base64Decode(String text) {
        // Bad Base64 input makes Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
