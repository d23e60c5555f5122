package com.lantatia;

import com.alibaba.fastjson.JSONObject;
import com.lantatia.test.TestMain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 客户端加密字符串的解密
 * init keeps the secret a 1210 request carries; transform(1001, {"str": ...}) turns a string the
 * client encrypted (Base64 of AES with a 128-bit key derived from that secret) back into plain text.
 */
final class CipherUtil {
    private static volatile SecretKeySpec secretKey;

    /**
     * Request 1210 answers -9999 whatever happens here, so a failure is only logged.
     */
    static void init(JSONObject request) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(request.getString("key").getBytes(StandardCharsets.UTF_8));
            secretKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (Throwable t) {
            TestMain.log(t);
        }
    }

    static JSONObject transform(int op, JSONObject json) throws Exception {
        if (secretKey == null) {
            throw new IllegalStateException("Cipher key not initialized (request 1210)");
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(json.getString("str")));
        JSONObject res = new JSONObject();
        res.put("str", new String(plain, StandardCharsets.UTF_8));
        return res;
    }
}
