/*
 * Pins the hashing, Base64, AES, RSA and random helpers to fixed results: known MD5 and SHA-1 hex
 * digests, a Base64 round trip, and AES output byte-equal to the JCE's AES/CBC/PKCS5Padding with
 * the same key and IV.
 */
package vip.ylyw.crmapi.utils

import javax.crypto.Cipher
import javax.crypto.spec.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityUtilsTest {

    @Test
    fun digestsAndBase64() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5Utils.md5("123456"))
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MD5Utils.sha1("abc"))
        // An empty input gives null instead of a digest.
        assertNull(MD5Utils.sha1(""))
        assertEquals("5Zut566h5a62\n", Base64Utils.encode("园管家".toByteArray()))
        assertEquals("园管家", String(Base64Utils.decode("5Zut566h5a62\n".toByteArray())))
    }

    @Test
    fun ciphersAndRandom() {
        val (key, iv) = "0123456789abcdef" to "fedcba9876543210"
        val jce = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray())) }
        assertArrayEquals(jce.doFinal("园管家 token".toByteArray()), AESUtils.encryptData("园管家 token", key, iv))
        val rsa = RSAUtils.encryptData("123456")
        // RSA output is 256 bytes, which means a 2048-bit modulus, and two encryptions of the same
        // text differ, so the padding is randomised.
        assertEquals(256, rsa.size)
        assertFalse(rsa.contentEquals(RSAUtils.encryptData("123456")))
        val random = SecurityUtils.generateRandom(16)
        assertTrue(random.matches(Regex("[0-9A-F]{16}")) && random != SecurityUtils.generateRandom(16))
    }
}
