package com.game.noor777;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

// Encrypts request bodies for the backend and decrypts its answers. Each object makes a random AES-GCM
// session key that seals the body and is sent beside it, RSA-encrypted with the backend's public key;
// the backend seals its answer under the same session key.
public class Crypto {
    private static final SecureRandom random = new SecureRandom();
    private SecretKeySpec sessionKey;

    public JSONObject encryptRegularJson(String json, String publicKey) throws Exception {
        byte[] key = new byte[32];
        random.nextBytes(key);
        sessionKey = new SecretKeySpec(key, "AES");
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        JSONObject sealed = new JSONObject();
        sealed.put("key", JavaScript.encrypt(Base64.encodeToString(key, Base64.NO_WRAP), publicKey));
        sealed.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        byte[] data = aes(Cipher.ENCRYPT_MODE, iv).doFinal(json.getBytes(StandardCharsets.UTF_8));
        sealed.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        return sealed;
    }

    public JSONObject decryptResponse(JSONObject encryptedResponse) throws Exception {
        byte[] iv = Base64.decode(encryptedResponse.getString("iv"), Base64.NO_WRAP);
        byte[] data = aes(Cipher.DECRYPT_MODE, iv).doFinal(Base64.decode(encryptedResponse.getString("data"), Base64.NO_WRAP));
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    // The device id and the time, readable by the backend alone
    public String generateDeviceToken(String deviceId, String publicKey) throws Exception {
        return JavaScript.encrypt(deviceId + ":" + System.currentTimeMillis(), publicKey);
    }

    private Cipher aes(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, sessionKey, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
