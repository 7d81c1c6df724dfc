package com.obrorio.android.internal;

import com.obrorio.android.configuration.JsonInterface;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    private static final int MAX_FILE_NAME_LENGTH = 120;

    /**
     * Whole seconds since the epoch; the milliseconds are dropped, not rounded.
     */
    public static long getUnixTimestampSecs() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Closes c; null is accepted and an IOException is swallowed.
     */
    public static void safeClose(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /**
     * Maps any string (an asset id, a url) to a file name: letters, digits and '-' stay, every
     * other char becomes '_' and its hex code, so two names never meet and no '.' is left
     * (callers add their own extension). A long result is cut and ends with a digest of name.
     */
    public static String escapeFileName(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-') {
                sb.append(c);
            } else if (c < 0x100) {
                sb.append('_').append(String.format("%02x", (int) c));
            } else {
                sb.append("_u").append(String.format("%04x", (int) c));
            }
        }
        if (sb.length() > MAX_FILE_NAME_LENGTH) {
            // Keeps 79 chars, then '-' and the 40 hex digits of SHA-1, for exactly 120. The cut
            // may split an escape, but the digest of the full name still keeps results apart.
            sb.setLength(MAX_FILE_NAME_LENGTH - 41);
            sb.append('-').append(sha1(name));
        }
        return sb.toString();
    }

    private static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
                // Masking gives two digits for negative bytes instead of a sign-extended
                // "ffffffff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // SHA-1 and UTF-8 must exist on every Java platform, so this is not expected to run.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a flag stored as a boolean, a number (0 is false) or a string ("true"/"false",
     * "1"/"0"); a missing or unparsable value gives defaultValue.
     */
    public static Boolean parseBooleanKey(JsonInterface node, String key, Boolean defaultValue) {
        Object value = node.get(key, null);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // Compared as a double, so 0.5 is true.
            return ((Number) value).doubleValue() != 0;
        } else if (value instanceof String) {
            // Surrounding blanks are ignored and the words are case-insensitive. Other text, such
            // as "yes", falls through to defaultValue.
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
                return true;
            } else if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
                return false;
            }
        }
        return defaultValue;
    }
}
