/*
 * decryptToJson Base64-decodes the body, decrypts it, reads the bytes as UTF-8 and parses a JSON
 * object. A wrong key or a body with bad padding throws GeneralSecurityException, and plaintext
 * that is not a JSON object throws JSONException.
 */
package com.welrodor.eumatchcenter.util;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The API's encrypted response bodies: Base64 text of the AES/ECB/PKCS5Padding ciphertext of the
 * UTF-8 JSON, keyed with the UTF-8 bytes of the 16-character key saved under "encKey".
 */
public class EncryptionUtils {

    public static JSONObject decryptToJson(String key, String body)
            throws GeneralSecurityException, JSONException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes are used directly. Sixteen bytes select AES-128, and lengths other
        // than 16, 24 or 32 fail here with InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] plain = cipher.doFinal(Base64.decode(body, Base64.DEFAULT));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }
}
