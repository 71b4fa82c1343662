package com.draronex.dcloud;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA encryption of a fixed login credential payload.
 */
public final class RsaCredentialEncryptor extends BaseCloudService {

    /**
     * Encrypts the login credential payload with a fixed RSA public key in
     * PKCS#1 blocks and returns the Base64 result.
     */
    public static String encryptLoginCredentials() throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        X509EncodedKeySpec x509EncodedKeySpec =
                new X509EncodedKeySpec(Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCtH3SmFAfHp5pkRApsGIycLHu/UcpGEIIqDGEcVgDP8MiYDIedcRTIkcYvT1Q1wTj+Ef/QLVWupeOvSs1/L8NfwdXtVw/VcAipteeWMg0iOoPdVq1o67MnjnwZ5du8+7QBwi+k0r45Z5pkQA4Z1DwAXadscuRf+ZOqqMD9qXFp2QIDAQAB", 0));
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(x509EncodedKeySpec);
        Cipher instance = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        instance.init(1, publicKey);
        byte[] bytes = "{'userName':'USERNAME_PLACEHOLDER','passWord':'PASSWORD_PLACEHOLDER'}".getBytes();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i = 0;
        int length = bytes.length;
        while (i < length) {
            int outputSize = instance.getOutputSize(0);
            int chunk = Math.min(outputSize - 11, length - i);
            byte[] doFinal = instance.doFinal(bytes, i, chunk);
            byteArrayOutputStream.write(doFinal);
            i += chunk;
        }
        byteArrayOutputStream.close();
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
    }

    public RsaCredentialEncryptor(String baseUrl) {
        super(baseUrl);
    }
}
