package com.draronex.dcloud;

import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Base64;

import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.diagnostic.framework.MetaDataReader;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Selected AES/DES cryptography helpers for cloud API access.
 */
public final class CryptoUtils {
    public static String encryptAes(byte[] data, String keyHex, String ivHex) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(hexToBytes(keyHex), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(hexToBytes(ivHex));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the cached "CLDRK" value, or reads it from the application meta-data and caches it.
     */
    public static String getMetaKey() {
        HashMap cache = MetaDataReader.metaDataCache;
        String key = (String) cache.get("CLDRK");
        if (key != null) {
            return key;
        }
        try {
            BaseBundle metaData = AppContextProvider.getContext().getPackageManager()
                    .getApplicationInfo(AppContextProvider.getContext().getPackageName(), 128).metaData;
            if (metaData != null) {
                key = metaData.getString("CLDRK", "");
                if (!TextUtils.isEmpty(key)) {
                    cache.put("CLDRK", key);
                    return key;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encryptDes(String plainText) {
        if (TextUtils.isEmpty(plainText)) {
            return null;
        }
        try {
            byte[] bytes = plainText.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // The same value serves as both key and IV.
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(MetaDataReader.getMetaData("CLDDK").getBytes(StandardCharsets.UTF_8), "DES"),
                    new IvParameterSpec(MetaDataReader.getMetaData("CLDDK").getBytes(StandardCharsets.UTF_8)));
            return Base64.encodeToString(cipher.doFinal(bytes), Base64.DEFAULT).replace("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            result[i / 2] = (byte) (((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16)) & 255);
        }
        return result;
    }

    public static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        int length = data.length;
        int index = 0;
        while (index < length) {
            builder.append(String.format(Locale.ENGLISH, "%02x", Integer.valueOf(data[index] & 255)));
            index++;
        }
        return builder.toString();
    }

    /**
     * Returns the "CLDAK" value followed by a four-digit random number.
     */
    public static String createNonce() {
        return new StringBuilder().append(MetaDataReader.getMetaData("CLDAK")).append(String.format(Locale.ENGLISH, "%04d", Integer.valueOf(new Random(System.currentTimeMillis()).nextInt(9999)))).toString();
    }

    public static String decryptDes(String cipherTextBase64) {
        if (TextUtils.isEmpty(cipherTextBase64)) {
            return null;
        }
        try {
            byte[] cipherBytes = Base64.decode(cipherTextBase64, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(MetaDataReader.getMetaData("CLDDK").getBytes(StandardCharsets.UTF_8), "DES"),
                    new IvParameterSpec(MetaDataReader.getMetaData("CLDDK").getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(cipherBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
