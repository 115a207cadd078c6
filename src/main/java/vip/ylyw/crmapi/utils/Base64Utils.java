package vip.ylyw.crmapi.utils;

import android.util.Base64;

public class Base64Utils {
    /**
     * 解码
     * @param data 需要解码的数据
     * @return 解码结果
     */
    public static byte[] decode(byte[] data)
    {
        // DEFAULT mode tolerates line breaks in the input.
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * 编码
     * @param data 需要编码的数据
     * @return 编码结果
     */
    public static String encode(byte[] data)
    {
        // DEFAULT wraps output at 76 characters and ends it with a newline.
        return new String(Base64.encode(data, Base64.DEFAULT));
    }
}
