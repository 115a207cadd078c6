/*
 * Encrypts strings with RSA under a public key embedded as Base64 text. The PublicKey object is
 * built on first use and cached in a static field. encryptData fetches that key and encrypts the
 * string's bytes as a single PKCS#1 block. Any failure, including a key that could not be built,
 * is printed and turns into a null result.
 */
package vip.ylyw.crmapi.utils;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {
    /**
     * RSA公钥
     */
    private static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAghxHQhL/ogCG/vX5OPJGDV2uyp484fBWYOkTv1pgLJQHoBYZrDP20h9IoIYsfaWRSYWMRN3FrHvfwy9RLDzVNQ4+NvMFNZ3jlIFi3Ir0c1zaKyoxm4rtR+Ya+ZwjfXBYPEKxJwk0SWlQ5KP5h/jWzE8HDc25pox8E7+ocup1BuIvHM1lB18RvUs3zuHsOHkHRFgOfwrxBlHGJFGj8RzFz+STkQLSTP9T1vqa63uGVNsci0LnD+UsJbkswisxsyvaxRRX2GMITdjxw1Xq+gKuPW9eaNfzaRiUNd35dn7PBy8rKoKyOMTBcXJ7SCzQuKyVmttTL9tjDETV4MX/1owYdQIDAQAB";
    /**
     * RSA公钥对象
     */
    private static PublicKey rsaPublicKey;
    private static final Object publicKeyLock = new Object();

    /**
     * 获取RSA公钥对象
     *
     * @return 公钥对象
     */
    private static PublicKey getRsaPublicKey() {
        // Once the key is cached, it is returned without locking; the lock is taken only while the
        // field is still null.
        if(rsaPublicKey != null)
        {
            return rsaPublicKey;
        }
        else
        {
            synchronized (publicKeyLock){
                try {
                    //base64解码
                    byte[] decoded = Base64Utils.decode(publicKey.getBytes("UTF-8"));
                    X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    rsaPublicKey = kf.generatePublic(spec);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();

                    return null;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();

                    return null;
                } catch (InvalidKeySpecException e) {
                    e.printStackTrace();

                    return null;
                }

            }

            return rsaPublicKey;
        }
    }

    /**
     * RSA加密
     *
     * @return 加密后的结果
     */
    public static byte[] encryptData(String data) {
        try {
            //使用默认RSA
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // If getRsaPublicKey returned null, init throws, and the catch below turns that into a
            // null result.
            cipher.init(Cipher.ENCRYPT_MODE, getRsaPublicKey());
            // PKCS#1 padding uses 11 bytes, so input longer than the modulus length minus 11 bytes
            // makes doFinal throw and the method return null.
            return cipher.doFinal(data.getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
