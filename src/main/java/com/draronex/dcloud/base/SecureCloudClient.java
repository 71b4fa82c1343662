/*
 * Keeps one encrypted session with a cloud service for the whole process and sends requests
 * through it. invokeEncrypted reuses the static session from getValidSession, or builds a new one
 * with createSession. createSession makes a random AES key, and fetchSession RSA-encrypts that key
 * and posts it. Each request body is gzipped when it is over 1024 bytes, then encrypted with the
 * session key and a fresh IV, and sent by sendRequest. parseResponse checks the error header,
 * takes the first XML "string" element, verifies XT-Sign, then AES-decrypts and parses the JSON.
 * ErrorCode 100108 drops the session and retries once with a new one.
 */
package com.draronex.dcloud.base;

import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.parameter.GetSecuritySessionInfoParameter;
import com.draronex.dcloud.result.GetSecuritySessionInfoResult;
import com.draronex.diagnostic.framework.AppContextProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.download2.HttpRequestBuilder;

import app.files.ZipUtils;

import service.BaseDatabaseService;

import R.StringHelper;

/**
 * SecureCloudClient — 基于RSA握手协议的安全会话式通信子类。
 * <p>
 * 本类实现了基于RSA密钥交换的<b>会话协议</b>：
 *
 * <h3>安全会话流程</h3>
 * <ol>
 *   <li><b>握手</b>：客户端生成随机AES密钥，连同设备ID、随机数用RSA公钥加密后发送，
 *       服务端返回 sessionId + 过期时间</li>
 *   <li><b>加密</b>：后续请求使用会话AES密钥 + 每次随机生成的IV 进行 AES 加密，
 *       超过1024字节的数据先进行 GZIP 压缩</li>
 *   <li><b>验签</b>：客户端使用公钥验证服务端的 XT-Sign 签名头</li>
 *   <li><b>会话复用</b>：单例 session 在过期前复用，减少握手开销；
 *       若服务端返回 ErrorCode=100108（会话过期），自动重建会话并重试一次</li>
 * </ol>
 *
 * <h3>职责</h3>
 * <ul>
 *   <li><b>【职责1】</b> 会话生命周期管理：创建、验证、缓存、过期检测与自动刷新</li>
 *   <li><b>【职责2】</b> AES加密通信：大数据GZIP压缩 + AES-CBC加解密</li>
 *   <li><b>【职责3】</b> RSA签名验证：使用公钥校验服务端Sign头</li>
 * </ul>
 */
public abstract class SecureCloudClient extends BaseDatabaseService {

    /**
     * Shared by all instances and read or replaced under lock; it stays null until the first
     * successful createSession.
     */
    public static SecuritySession session;

    // ==================== 会话管理 ====================

    public static final Object lock = new Object();

    /**
     * Returns the cached session only while it has an id and the current time is before
     * expireTime, otherwise null. Because expireTime is set five minutes early, a session the
     * server keeps for 10 minutes counts as valid here for 5.
     */
    public static SecuritySession getValidSession() {
        synchronized (lock) {
            return session != null
                 && (session.sessionId != null && System.currentTimeMillis() < session.expireTime)
                    ? session
                    : null;
        }
    }

    /**
     * 创建安全会话。
     * <p>流程：生成随机AES密钥 → 调用SecuritySessionInfo接口 → 存入单例session。
     * 该AES密钥作为会话密钥。</p>
     *
     * <h3>重连机制</h3>
     * 会话过期后下次请求重新调用此方法创建新会话。
     * 不维护自动重连线程（会话创建失败会直接返回null），
     * 由调用者处理重试策略。
     *
     * @return 有效会话，失败时为null
     */
    public final SecuritySession createSession() {
        // The whole handshake, including the network call, runs while holding lock. Handshakes
        // from different threads therefore run one at a time, and getValidSession callers wait
        // until the new session is stored.
        synchronized (lock) {
            // 1. 创建随机AES密钥
            byte[] aesKey = new byte[16];
            // 16 random bytes give a 128-bit key. Its hex string is what the handshake sends and
            // what the session stores; parseResponse turns it back into bytes with hexToBytes.
            new SecureRandom().nextBytes(aesKey);
            String password = com.draronex.dcloud.CryptoUtils.toHex(aesKey);

            // 2. 请求会话
            OperatingResult<GetSecuritySessionInfoResult> result = fetchSession(password);
            // A null result, an unsuccessful status or a missing Result all fall through to the
            // log line and a null return, and the existing session field is left as it was.
            if (result != null && result.isSuccess() && result.Result != null) {
                String sessionId = result.Result.sessionId;
                // The server gives the lifetime in seconds, so it is converted to milliseconds.
                long expireTimeMs = result.Result.remainingExpirationTime * 1000L;

                SecuritySession newSession = new SecuritySession();
                newSession.sessionId = sessionId;
                newSession.key = password;
                // Subtracting five minutes makes the client rebuild before the server expires the
                // session. For example, 3600 seconds becomes 3,600,000 ms, so the session is used
                // for 3,300,000 ms (55 minutes). A lifetime of 300 seconds or less puts expireTime
                // at or before now.
                newSession.expireTime = System.currentTimeMillis() + expireTimeMs - (5 * 60 * 1000); // 提前5分钟重建
                session = newSession;
                // Returning through getValidSession applies the same check as later reads, so a
                // null sessionId or a too-short lifetime yields null here.
                return getValidSession();
            }
        }
        Log.e("b", "failed to get session");
        return null;
    }

    /**
     * 获取会话信息。
     * <p>组装参数：设备ID + 随机数 + AES密钥 → RSA公钥加密 → 携带会话IV头发送。</p>
     *
     * @param aesPassword AES密钥（后续所有消息的共同密钥）
     * @return 会话信息结果（含sessionId和过期时间）
     */
    public final OperatingResult<GetSecuritySessionInfoResult> fetchSession(String aesPassword) {
        // 生成随机IV (用于本次会话初始化)
        byte[] iv = new byte[16];
        // This IV goes out as XT-Session-Iv and is passed to parseResponse together with
        // aesPassword, so the handshake reply is decrypted with the new key and this IV.
        new SecureRandom().nextBytes(iv);
        String ivHex = com.draronex.dcloud.CryptoUtils.toHex(iv);

        // The request id is sent as a header and is also the prefix of the data whose signature
        // parseResponse checks, which ties the signed reply to this request.
        String cryptRequestId = UUID.randomUUID().toString();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("XT-Session-Iv", ivHex);
        headers.put("XT-Key-Code", "Key01");
        headers.put("XT-Request-Id", cryptRequestId);

        // 组装参数
        GetSecuritySessionInfoParameter parameter = new GetSecuritySessionInfoParameter();
        String cpuId = Settings.Secure.getString(AppContextProvider.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // An Android ID equal to this constant is sent as empty, the same as a null ID.
        if ("9774d56d682e549c".equals(cpuId)) cpuId = "";
        if (cpuId == null) cpuId = "";
        parameter.cpuId = cpuId;
        // Always a six-digit value from 100000 to 999999.
        parameter.random = new Random().nextInt(900000) + 100000;
        parameter.aesPassword = aesPassword;
        String parameterStr = parameter.toString();

        // 用公钥加密参数
        String encryptedParametersStr = null;
        try {
            byte[] data = parameterStr.getBytes(StandardCharsets.UTF_8);
            // The Base64 X.509 public key from getMetaKey is the same key verifySignature uses.
            byte[] keyBytes = Base64.decode(com.draronex.dcloud.CryptoUtils.getMetaKey(), Base64.NO_WRAP);
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            // PKCS#1 padding limits the plaintext to the key size minus 11 bytes, so the
            // serialized parameter must stay small, for example at most 245 bytes with a 2048-bit
            // key.
            Cipher encryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = encryptCipher.doFinal(data);
            encryptedParametersStr = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            // If encryption throws, encryptedParametersStr stays null and the request is still
            // posted with that value.
            e.printStackTrace();
        }

        HashMap<String, String> postData = new HashMap<>();
        postData.put("parameters", encryptedParametersStr);

        // 发送请求
        try {
            HttpRequestBuilder builder = HttpRequestBuilder.createDefault();
            builder.url = buildUrl("SecuritySessionInfo");
            builder.addHeaders(headers);
            builder.addParams(postData);
            builder.buildPostRequest(false);
            // try-with-resources closes the response only after parseResponse has read the body.
            try (Response response = builder.execute2()) {
                return parseResponse(response, cryptRequestId, aesPassword, ivHex,
                        new TypeReference<OperatingResult<GetSecuritySessionInfoResult>>() {});
            }
        } catch (Exception e) {
            // Exceptions from building, sending or parsing are logged and become a null result,
            // which createSession treats as a failed handshake.
            Log.e("b", "get session failed: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    // ==================== 发送请求 ====================

    public static OperatingResult sendRequest(String url, String parameters,
                                              TypeReference cls,
                                              SecuritySession session,
                                              String iv,
                                              String contentEncoding) {
        // Null or empty ciphertext sends nothing and returns null.
        if (TextUtils.isEmpty(parameters)) return null;

        String requestId = UUID.randomUUID().toString();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("XT-Request-Id", requestId);
        // Only the session id and IV travel in headers. The key is never sent here and is used
        // only to decrypt the reply.
        headers.put("XT-Session-Id", session.sessionId);
        headers.put("XT-Session-Iv", iv);
        // Set only when invokeEncrypted gzipped the body, so the server knows the plaintext is
        // compressed.
        if (!TextUtils.isEmpty(contentEncoding)) {
            headers.put("XT-Content-Encoding", contentEncoding);
        }

        HashMap<String, String> postData = new HashMap<>();
        postData.put("parameters", parameters);

        try {
            HttpRequestBuilder builder = HttpRequestBuilder.createDefault();
            builder.url = url;
            builder.addHeaders(headers);
            builder.addParams(postData);
            builder.buildPostRequest(false);
            try (Response response = builder.execute2()) {
                // The reply is decrypted with the same key and IV that the request used.
                return parseResponse(response, requestId, session.key, iv, cls);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // ==================== 解析响应 ====================

    public static OperatingResult parseResponse(Response response, String requestId, String key, String iv,
                                                TypeReference cls) throws IOException {
        // A null or failed HTTP response maps to 20001, the same code used when the body has no
        // content.
        if (response == null || !response.isSuccessful()) {
            return new OperatingResult<>(20001);
        }

        String headerErrorCode = response.headers().get("XT-Error-Code");
        // A non-"0" error header returns that code before the body is read, which is how 100108
        // reaches invokeEncrypted. A non-numeric value throws NumberFormatException, which
        // sendRequest's catch turns into null.
        if (headerErrorCode != null && !headerErrorCode.equals("0")) {
            int errCode = Integer.parseInt(headerErrorCode);
            return new OperatingResult(errCode);
        }

        // 读取 body 并提取 content
        String bodyStr = response.body().string();
        String content = null;
        ByteArrayInputStream bais = null;
        try {
            if (!TextUtils.isEmpty(bodyStr)) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                bais = new ByteArrayInputStream(bodyStr.getBytes("UTF-8"));
                Document document = builder.parse(bais);
                // Only the first child text of the first string element is used, as the Base64
                // ciphertext.
                NodeList nodeLs = document.getElementsByTagName("string");
                bais.close();
                if (nodeLs != null && nodeLs.getLength() > 0) {
                    content = nodeLs.item(0).getFirstChild().getTextContent();
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        } finally {
            if (bais != null) try { bais.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        // Unparsable XML or a missing string element also ends here as 20001.
        if (TextUtils.isEmpty(content)) {
            return new OperatingResult<>(20001);
        }

        // RSA签名验证
        String signature = response.headers().get("XT-Sign");
        // The signature covers the still-encrypted Base64 text, so it is checked before any
        // decryption, and a failure returns 20002.
        if (TextUtils.isEmpty(signature) || !verifySignature(requestId, content, signature)) {
            Log.e("b", "verify sign error!");
            return new OperatingResult<>(20002);
        }

        // AES解密
        String contentEncoding = response.headers().get("XT-Content-Encoding");
        String decrypted = null;
        if (!TextUtils.isEmpty(content)) {
            // An encoding header on the reply means the decrypted bytes are compressed and go
            // through ZipUtils.decompress; otherwise they are read as UTF-8.
            if (!TextUtils.isEmpty(contentEncoding)) {
                byte[] decrypted_bytes = null;
                try {
                    SecretKeySpec aesKey = new SecretKeySpec(com.draronex.dcloud.CryptoUtils.hexToBytes(key), "AES");
                    IvParameterSpec ivSpec = new IvParameterSpec(com.draronex.dcloud.CryptoUtils.hexToBytes(iv));
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
                    decrypted_bytes = cipher.doFinal(Base64.decode(content, Base64.NO_WRAP));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                decrypted = ZipUtils.decompress(decrypted_bytes);
            } else {
                try {
                    SecretKeySpec aesKey = new SecretKeySpec(com.draronex.dcloud.CryptoUtils.hexToBytes(key), "AES");
                    IvParameterSpec ivSpec = new IvParameterSpec(com.draronex.dcloud.CryptoUtils.hexToBytes(iv));
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
                    byte[] decrypted_bytes = cipher.doFinal(Base64.decode(content, Base64.NO_WRAP));
                    decrypted = new String(decrypted_bytes, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // An empty decryption result falls through to a null return rather than one of the
            // 2000x codes.
            if (!TextUtils.isEmpty(decrypted)) {
                return (OperatingResult) JSON.parseObject(decrypted, cls);
            }
        }

        return null;
    }

    // ==================== RSA签名验证 ====================

    /**
     * 验证RSA签名。
     * <p>使用公钥，SHA256withRSA算法验证服务端对 requestId+content 的签名。</p>
     *
     * @param requestId 请求ID
     * @param content   加密内容（Base64字符串）
     * @param signature 签名值（Base64编码）
     * @return true=签名有效
     */
    private static boolean verifySignature(String requestId, String content, String signature) {
        boolean valid = false;
        // The signed data is requestId joined with the Base64 content exactly as received, so
        // verification needs the undecoded text.
        String source = StringHelper.concat(requestId, content);
        String publicKeyStr = com.draronex.dcloud.CryptoUtils.getMetaKey();

        try {
            byte[] keyBytes = Base64.decode(publicKeyStr, Base64.NO_WRAP);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            java.security.Signature verifier = java.security.Signature.getInstance("SHA256WithRSA");
            verifier.initVerify(publicKey);
            verifier.update(source.getBytes(StandardCharsets.UTF_8));
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            // Any exception, such as a bad key or bad Base64, leaves valid false, so the caller
            // returns 20002.
            valid = verifier.verify(signatureBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return valid;
    }

    // ==================== 通用调用 ====================

    public final OperatingResult invoke(String route, Object parameters, TypeReference typeReference, int something, int game) {
        // Resolves the route with buildUrl, as fetchSession does for SecuritySessionInfo, then
        // delegates.
        return invokeEncrypted(buildUrl(route), parameters, typeReference, something, game);
    }

    public final OperatingResult invokeEncrypted(String url, Object parameters, TypeReference clazz, int something, int game) {
        // A new handshake happens only when the cached session is missing or past its early
        // expiry; if the handshake fails, the call returns null.
        SecuritySession currentSession = getValidSession();
        if (currentSession == null) {
            currentSession = createSession();
        }
        if (currentSession == null) return null;

        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        String ivHex = com.draronex.dcloud.CryptoUtils.toHex(iv);

        byte[] compressedData = parameters.toString().getBytes(StandardCharsets.UTF_8);
        String contentEncoding = "";
        // Only bodies over 1024 bytes are gzipped and marked "gzip". For example, a 3000-byte body
        // is compressed, while one of exactly 1024 bytes is sent as is.
        if (compressedData.length > 1024) {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                 GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
                gzip.write(compressedData);
                // close() must run before toByteArray so the deflater finishes and the gzip
                // trailer is in bos.
                gzip.close();
                compressedData = bos.toByteArray();
                contentEncoding = "gzip";
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        OperatingResult rsp = sendRequest(url, com.draronex.dcloud.CryptoUtils.encryptAes(compressedData, currentSession.key, ivHex), clazz, currentSession, ivHex, contentEncoding);
        // 会话过期时重建会话并重试一次
        if (rsp != null && rsp.ErrorCode == 100108) {
            Log.d("b","session expired, refreshing and retrying...");
            // Clearing under lock makes other threads' getValidSession return null during the
            // rebuild instead of handing out the rejected session.
            synchronized (lock) { session = null; }
            currentSession = createSession();
            if (currentSession == null) return null;

            new SecureRandom().nextBytes(iv);
            ivHex = com.draronex.dcloud.CryptoUtils.toHex(iv);
            // The second result is returned as is, even if it is 100108 again, so there is at most
            // one retry.
            rsp = sendRequest(url, com.draronex.dcloud.CryptoUtils.encryptAes(compressedData, currentSession.key, ivHex), clazz, currentSession, ivHex, contentEncoding);
        }
        return rsp;
    }

    // ==================== 构造 ====================

    public SecureCloudClient(String serviceName) {
        // serviceName is passed straight to BaseDatabaseService.
        super(serviceName);
    }
}
