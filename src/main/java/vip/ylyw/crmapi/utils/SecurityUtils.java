/*
 * Produces random strings of uppercase hexadecimal digits from a SecureRandom, two digits per
 * random byte.
 */
package vip.ylyw.crmapi.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecurityUtils {
    private static final String HEX = "0123456789ABCDEF";

    /**
     * 产生随机数
     *
     * @param length 随机数长度
     * @return 随机字符串
     */
    public static String generateRandom(int length) {
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            // Rounds up to enough bytes for the requested digits, then trims the extra one. Length
            // 5 draws 3 bytes, yields 6 digits and keeps the first 5; length 0 gives an empty
            // string, and negative lengths throw.
            byte[] array = new byte[(length + 1) / 2];
            random.nextBytes(array);

            return toHex(array).substring(0, length);
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();

            return null;
        }
    }

    private static String toHex(byte[] buf) {
        if (buf == null) {
            return "";
        }

        StringBuffer res = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(res, buf[i]);
        }

        return res.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking after the shift drops the sign bits that a negative byte brings, so every byte
        // maps to exactly two characters.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
