package net.evlara.android.sdk.core.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

    /**
     * @return the md5 of the string's UTF-8 bytes as lower-case hex
     */
    public static String md5(String s) throws Exception {
        // e.g. "abc" gives "900150983cd24fb0d6963f7d28e17f72".
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
    }

    /**
     * @return true when the file's md5 equals the given hex digest (any case)
     */
    public static boolean verify(File file, String md5) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end; with an 8192-byte buffer it never yields 0.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // A null md5 never matches.
        return hex(digest.digest()).equalsIgnoreCase(md5);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // & 0xff drops the sign: byte -1 becomes 255, "ff"; %02x pads 10 to "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
