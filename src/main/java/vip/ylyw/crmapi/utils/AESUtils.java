/*
 * Encrypts a string with AES in CBC mode under a caller-supplied key and IV, and returns the raw
 * cipher bytes, or null on any failure.
 */
package vip.ylyw.crmapi.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {
    /**
     * 加密数据
     *
     * @param data 原数据
     * @return 加密后的数据
     */
    public static byte[] encryptData(String data, String keyForAES, String ivForAES) {
        try {
            // The key's bytes must number 16, 24 or 32 and the IV's 16; otherwise init throws and
            // the method returns null.
            SecretKeySpec keySpec = new SecretKeySpec(keyForAES.getBytes(), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivForAES.getBytes());

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            return cipher.doFinal(data.getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        }
    }
}
