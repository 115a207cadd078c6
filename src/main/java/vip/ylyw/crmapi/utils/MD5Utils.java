/*
 * Hashes strings into lowercase hexadecimal digests: MD5 gives 32 characters and SHA-1 gives 40.
 * Each digest byte becomes two characters looked up in a nibble table, and failures are printed
 * and turn into a null result.
 */
package vip.ylyw.crmapi.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    private static final char[] hexDigits = {'0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * A null value throws NullPointerException, because only NoSuchAlgorithmException is caught;
     * the string's bytes come from the platform default charset.
     */
    public static String md5(String value) {

        try {
            byte[] source = value.getBytes();

            // 返回实现指定摘要算法的 MessageDigest 对象
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            if (messageDigest == null) {
                return null;
            }

            // 使用指定的 byte 数组更新摘要
            messageDigest.update(source);
            // 通过执行诸如填充之类的最终操作完成哈希计算
            source = messageDigest.digest();

            char str[] = new char[16 * 2];

            int k = 0;
            // The loop runs a fixed 16 times because an MD5 digest is always 16 bytes long.
            for (int i = 0; i < 16; i++) {
                byte byte0 = source[i];
                // Shifting a negative byte sign-extends it, so the mask keeps only the high
                // nibble: 0xAB (-85) gives index 10, which is 'a', and the low nibble then gives
                // 'b'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

    }
    public static String sha1(String decript) {
        // Null or empty input returns null rather than the digest of an empty string; any other
        // input is hashed as UTF-8 bytes.
        if (decript == null || decript.length() == 0) {
            return null;
        }
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(decript.getBytes("UTF-8"));
            byte[] encryptData = messageDigest.digest();
            char[] chars = new char[encryptData.length * 2];
            int i = 0;
            for (byte b : encryptData) {
                chars[i++] = hexDigits[b >>> 4 & 0xf];
                chars[i++] = hexDigits[b & 0xf];
            }
            return new String(chars);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }

    }

    private static String getString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append(b[i]);
        }
        return sb.toString();
    }
}
