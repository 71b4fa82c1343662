/*
 * STAND-IN (test code, never shipped): a loopback HTTP stand-in for the vendor's cloud servers, written from the
 * requests the app's code makes (com.draronex.dcloud.*, app.download2.*, app.plugin.*, the download and upload
 * helpers). It serves, on 127.0.0.1 and a free port:
 *   /ps90svc/AuthService.asmx/<Method>   the pad cloud        (ModelProfile.cloudPadServiceUri)
 *   /UpgradeService.asmx/<Method>        the upgrade cloud    (ModelProfile.cloudUpgradeServiceUri; the login's
 *                                                              UpgradeServer is the base URL)
 *       both with the secure-session protocol of SecureCloudClient (see SecureEndpoint);
 *   /api/dev/ui, /api/dev/vci, /api/dev/actacc, /api/profile/latestres, /api/latestres, /api/login/getOssDirectParam,
 *   /api/sendmail, /api/diagevent/report    the REST paths (StateResult {code,msg,data});
 *   /oss/<key>        OSS: PUT to a presigned URL, POST object forms and file forms; GET/HEAD read back;
 *   /files/<path>     static files (GET/HEAD with Range, 206) from the folder the test gives; POST stores uploads;
 *   /autoauth/<route> FCA's AutoAuth (ModelProfile.autoAuthServiceUri = autoAuthUri()): login, logout; its gateway
 *                     unlocks (ADrequest, ADinitiate) are refused.
 * Every answer is computed from the request and the stand-in's own data: its accounts, the files present in the
 * folder it serves (their names, versions and MD5s), what was uploaded and its own small data of the inner services
 * (diagnosis sources, fault codes, repair items, experts, vehicles, AutoAuth users; see below). Licence, activation, subscription and
 * purchase checks are always refused (error code REFUSED); nothing here can make them accept.
 */
package stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cloud stand-in. A test (or the start host) creates it on a folder of files to serve, adds accounts, calls
 * start(), points the app's settings at the URIs below and the app's CLDRK key at publicKeyBase64(), and calls stop()
 * at the end.
 *
 * <p>Layout of the served folder (all optional; answers are built from what is present):
 * <pre>
 *   apps/&lt;PID&gt;/&lt;versionCode&gt;/&lt;packageName&gt;.apk      CheckVersion
 *   packages/&lt;CodeNo&gt;/&lt;LanguageCode&gt;/&lt;Version&gt;/&lt;file&gt;  GetUpdateListExV2, GetLanguageInfo
 *   patches/&lt;CodeNo&gt;/&lt;LanguageCode&gt;/&lt;from&gt;_&lt;to&gt;/&lt;file&gt;  GetPartialPackage (and IncVersions)
 *   manuals/&lt;Code&gt;/&lt;LanguageCode&gt;/&lt;file&gt;               GetHelpManual
 *   ui/&lt;model&gt;/&lt;ver&gt;/&lt;file&gt;                          dev/ui
 *   vci/&lt;type&gt;/&lt;file&gt;                                 dev/vci
 *   profiles/&lt;code&gt;[.json]                             profile/latestres
 *   vindb/&lt;code&gt;/&lt;ver&gt;/&lt;file&gt;                         latestres (VINCODE_RC, VSEARCH_DB)
 * </pre>
 *
 * <p>Pointing the app here: the ModelProfile (profile.json "modelProfile", or its setters) fields
 * cloudPadServiceUri = padServiceUri(), cloudUpgradeServiceUri = upgradeServiceUri(), cloudCheckUIUri,
 * vciCheckingVerUri, cloudResRequestUri, emailSendUri, cloudLogServiceUri = restUri(), cloudOSSUploadBaseUri =
 * ossUri(), cloudBraleViaBaseUri = filesUri(), and the static ModelProfile.setVinDatabaseUri(restUri()). The
 * server key: MetaDataReader.metaDataCache.put("CLDRK", publicKeyBase64()) (CryptoUtils.getMetaKey reads that cache
 * before the manifest meta-data); for latestres also metaDataCache "CLDDK" = the key given to setDesKey.
 */
public final class CloudStandIn {

    /** The error code of every licence, activation, subscription or purchase request: always refused. */
    public static final int REFUSED = 10403;
    /** A request that needs the login session (SessionID / Ticket) came without a valid one. */
    public static final int NOT_LOGGED_IN = 100110;
    /** A method or service the stand-in does not serve. */
    public static final int NOT_SERVED = 100404;

    public static final String PAD_PATH = "/ps90svc/AuthService.asmx";
    public static final String UPGRADE_PATH = "/UpgradeService.asmx";
    public static final String REST_PATH = "/api";
    public static final String OSS_PATH = "/oss";
    public static final String FILES_PATH = "/files";
    public static final String AUTOAUTH_PATH = "/autoauth";

    /** An account of the pad cloud. The pad Login names the device (ClientID), so accounts are found by it. */
    public static final class Account {
        public final String clientId;
        public String accountName;
        public String password;
        public String nickName;
        public String serialNo;
        public String email;
        public String phone;
        public final long createTime = System.currentTimeMillis();
        public long lastLogin;
        /** The third-party accounts bound to this account, by platform (thirdparty/list, thirdparty/remove). */
        public final Map<String, String> thirdPartyAccounts = new ConcurrentHashMap<>();

        Account(String clientId) {
            this.clientId = clientId;
        }
    }

    /** One request the stand-in received: its method (or service path) and its decrypted/decoded text. */
    public static final class Received {
        public final String name;
        public final String text;

        Received(String name, String text) {
            this.name = name;
            this.text = text;
        }
    }

    final File filesRoot;
    final KeyPair keyPair;
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Login sessions: SessionID to the client id of the account. */
    final Map<String, String> loginSessions = new ConcurrentHashMap<>();
    /** Uploaded objects by key (OSS, mail attachments, picture uploads). */
    final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Presigned PUT tokens by object key. */
    final Map<String, String> uploadTokens = new ConcurrentHashMap<>();
    final List<Received> received = new CopyOnWriteArrayList<>();
    /** Translations by destination language, then key (GetTransResults); an unknown key is answered as it is. */
    final Map<String, Map<String, String>> translations = new ConcurrentHashMap<>();
    /** Package codes the device must not show (GetDeviceInfo). */
    final Set<String> hiddenSoftware = Collections.synchronizedSet(new TreeSet<>());
    /** Operations on packages ("delete", "expire", ...) by package code (GetClientConfig, diag_config). */
    final Map<String, String> packageOperations = new ConcurrentHashMap<>();
    /** The channel (region) the device is asked to move to by CheckUsedCountry; null for none. */
    volatile String targetChannel;
    /** The DES key (8 characters) of latestres: the app's CLDDK value. */
    volatile String desKey;
    /** Seconds a secure session lives; the client renews 5 minutes before the end. */
    volatile long sessionSeconds = 3600;

    // the stand-in's own small data of the pad cloud's inner services (CallService)
    /** Diagnosis sources by type (wx_diesel diagsource): the value ids that the app looks for. */
    final Map<String, JSONArray> diagSources = new ConcurrentHashMap<>(Collections.singletonMap("BPIC",
            JSON.parseArray("[{\"valueId\":\"V1\",\"name\":\"Rail pressure\"},{\"valueId\":\"V2\",\"name\":\"Injector\"}]")));
    /** Fault code texts by brand/ecu/code (pubquery malCode/findCode). */
    final Map<String, String> faultCodes = new ConcurrentHashMap<>(Map.of("VW/26/47", "Door lock motor, open circuit",
            "VW/26/12", "Supply voltage too low"));
    /** Repair items by id: the name, then the steps (repair/list, repair/childtable). */
    final Map<String, String[]> repairs = Collections.synchronizedMap(new java.util.LinkedHashMap<>(Map.of(
            "R100", new String[]{"Oil service", "Drain the oil", "Replace the filter", "Fill 4.5 l"})));
    /** Experts by login: password and login type (expert/logintype). */
    final Map<String, String[]> experts = new ConcurrentHashMap<>(Map.of("expert1", new String[]{"secret", "2"}));
    /** BPIC picture URLs by report (bpic/append). */
    final Map<String, List<String>> bpicUrls = new ConcurrentHashMap<>();
    /** Vehicles by VIN (vehicle/findbyvin). */
    final Map<String, JSONObject> vehicles = new ConcurrentHashMap<>(Map.of("WVWZZZ1JZXW000001",
            JSON.parseObject("{\"brand\":\"VW\",\"model\":\"Golf IV\",\"year\":1999}")));
    /** AutoAuth (FCA) users: password by user name; the tokens of their open sessions (/autoauth/). */
    final Map<String, String> autoAuthUsers = new ConcurrentHashMap<>(Map.of("fca-user", "fca-pass"));
    final Set<String> autoAuthTokens = Collections.synchronizedSet(new TreeSet<>());

    final String ossAccessKeyId = "standin-" + Long.toHexString(new SecureRandom().nextLong());
    final byte[] ossSecret = new byte[20];

    private HttpServer server;
    private ExecutorService executor;
    private final SecureEndpoint secure;

    /** A stand-in serving the files of filesRoot (created when missing). */
    public CloudStandIn(File filesRoot) {
        this.filesRoot = filesRoot;
        filesRoot.mkdirs();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            this.keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        new SecureRandom().nextBytes(ossSecret);
        this.secure = new SecureEndpoint(this);
    }

    /** A stand-in serving a new empty temporary folder. */
    public CloudStandIn() throws IOException {
        this(Files.createTempDirectory("cloud-standin").toFile());
    }

    // ==================== lifecycle ====================

    /**
     * Runs the stand-in on its own: java stubs.cloud.CloudStandIn [folder]. Prints the URIs and the public key as
     * JSON on one line, then serves until stdin closes.
     */
    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = args.length > 0 ? new CloudStandIn(new File(args[0])) : new CloudStandIn();
        cloud.start();
        JSONObject info = new JSONObject(true);
        info.put("baseUrl", cloud.baseUrl());
        info.put("cloudPadServiceUri", cloud.padServiceUri());
        info.put("cloudUpgradeServiceUri", cloud.upgradeServiceUri());
        info.put("restUri", cloud.restUri());
        info.put("cloudOSSUploadBaseUri", cloud.ossUri());
        info.put("cloudBraleViaBaseUri", cloud.filesUri());
        info.put("CLDRK", cloud.publicKeyBase64());
        info.put("files", cloud.filesRoot().getAbsolutePath());
        System.out.println(info.toJSONString());
        System.out.flush();
        while (System.in.read() >= 0) {
            // serve until stdin closes
        }
        cloud.stop();
    }

    public synchronized CloudStandIn start() throws IOException {
        if (server != null) {
            return this;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public synchronized int port() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** For ModelProfile.cloudPadServiceUri. */
    public String padServiceUri() {
        return baseUrl() + PAD_PATH;
    }

    /** For ModelProfile.cloudUpgradeServiceUri (what the app builds from the login's UpgradeServer). */
    public String upgradeServiceUri() {
        return baseUrl() + UPGRADE_PATH + "/";
    }

    /** For the REST bases: cloudCheckUIUri, vciCheckingVerUri, cloudResRequestUri, emailSendUri, cloudLogServiceUri, vinDatabaseUri. */
    public String restUri() {
        return baseUrl() + REST_PATH;
    }

    /** For cloudOSSUploadBaseUri (and cloudOSSServiceUri). */
    public String ossUri() {
        return baseUrl() + OSS_PATH;
    }

    /** For cloudBraleViaBaseUri / staticResourceBaseUri: the served folder. */
    public String filesUri() {
        return baseUrl() + FILES_PATH;
    }

    /** For ModelProfile.autoAuthServiceUri. */
    public String autoAuthUri() {
        return baseUrl() + AUTOAUTH_PATH + "/";
    }

    /** The URL of a file of the served folder, e.g. fileUrl("ui/A200/1.2/ui.zip"). */
    public String fileUrl(String relativePath) {
        return filesUri() + "/" + relativePath;
    }

    // ==================== data the tests set and read ====================

    /** The stand-in's RSA public key, X.509 DER in Base64 (no wrap): the value the app reads as CLDRK. */
    public String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    public File filesRoot() {
        return filesRoot;
    }

    /** Writes a file into the served folder. */
    public File putFile(String relativePath, byte[] data) throws IOException {
        File file = new File(filesRoot, relativePath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    public Account addAccount(String clientId, String accountName, String password, String serialNo) {
        Account account = new Account(clientId);
        account.accountName = accountName;
        account.password = password;
        account.nickName = accountName;
        account.serialNo = serialNo;
        account.thirdPartyAccounts.put("wechat", accountName + "@wechat");
        accounts.put(clientId, account);
        return account;
    }

    /** What was uploaded under this key (OSS key, or "<path>/<file name>" of a form upload); null if nothing. */
    public byte[] uploaded(String key) {
        return objects.get(stripSlash(key));
    }

    public Set<String> uploadedKeys() {
        return new TreeSet<>(objects.keySet());
    }

    /** The texts of the requests received under this name (pad/upgrade method, "<ServiceName><Invoke>", or REST path). */
    public List<String> received(String name) {
        List<String> texts = new ArrayList<>();
        for (Received r : received) {
            if (r.name.equals(name)) {
                texts.add(r.text);
            }
        }
        return texts;
    }

    public List<Received> allReceived() {
        return new ArrayList<>(received);
    }

    public void setTranslation(String destLang, String key, String value) {
        translations.computeIfAbsent(destLang, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    public void hideSoftware(String packageCode) {
        hiddenSoftware.add(packageCode);
    }

    public void setPackageOperation(String packageCode, String operation) {
        packageOperations.put(packageCode, operation);
    }

    public void setTargetChannel(String channelName) {
        targetChannel = channelName;
    }

    /** The 8-character DES key the app holds as CLDDK (needed for latestres). */
    public void setDesKey(String key) {
        desKey = key;
    }

    public void setSessionSeconds(long seconds) {
        sessionSeconds = seconds;
    }

    /** Drops every secure session: the next call of the app gets 100108 and shakes hands again. */
    public void expireSecureSessions() {
        secure.sessions.clear();
    }

    void record(String name, String text) {
        received.add(new Received(name, text));
    }

    // ==================== dispatch ====================

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int asmx = path.indexOf(".asmx/");
            if (asmx >= 0) {
                secure.handle(ex, path.substring(asmx + ".asmx/".length()));
            } else if (path.startsWith(REST_PATH + "/")) {
                rest(ex, path.substring(REST_PATH.length() + 1));
            } else if (path.equals(OSS_PATH) || path.startsWith(OSS_PATH + "/")) {
                oss(ex, stripSlash(path.substring(OSS_PATH.length())));
            } else if (path.equals(FILES_PATH) || path.startsWith(FILES_PATH + "/")) {
                files(ex, stripSlash(path.substring(FILES_PATH.length())));
            } else if (path.startsWith(AUTOAUTH_PATH + "/")) {
                autoAuth(ex, stripSlash(path.substring(AUTOAUTH_PATH.length())));
            } else {
                send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the answer was already started
            }
        } finally {
            ex.close();
        }
    }

    // ==================== REST paths ====================

    private void rest(HttpExchange ex, String route) throws Exception {
        byte[] body = FormData.readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        switch (route) {
            case "dev/ui": {
                FormData form = FormData.parse(contentType, body);
                record(route, JSON.toJSONString(form.fields));
                Latest latest = latest(new File(filesRoot, "ui/" + safe(form.get("model"))));
                if (latest == null) {
                    sendJson(ex, state(1, "no ui package for model " + form.get("model"), null));
                } else {
                    JSONObject data = new JSONObject();
                    data.put("ver", latest.version);
                    data.put("url", urlOf(latest.file));
                    sendJson(ex, state(0, "ok", data));
                }
                return;
            }
            case "dev/vci": {
                FormData form = FormData.parse(contentType, body);
                record(route, JSON.toJSONString(form.fields));
                JSONArray bins = new JSONArray();
                File[] types = listDirs(new File(filesRoot, "vci"));
                for (File typeDir : types) {
                    File bin = firstFile(typeDir);
                    if (bin == null || !typeDir.getName().matches("\\d+")) {
                        continue;
                    }
                    JSONObject info = new JSONObject();
                    info.put("type", Integer.parseInt(typeDir.getName()));
                    info.put("url", urlOf(bin));
                    info.put("md5", md5(bin));
                    info.put("encry", bin.getName().endsWith(".enc"));
                    bins.add(info);
                }
                sendJson(ex, bins.isEmpty() ? state(1, "no vci firmware", null) : state(0, "ok", bins));
                return;
            }
            case "dev/actacc": {
                // Account activation: always refused. The answer is AES/ECB keyed by the client's seed.
                String text = new String(body, StandardCharsets.UTF_8);
                record(route, text);
                String seedHex = ex.getRequestHeaders().getFirst("Draronex_Seed");
                byte[] seed = seedHex == null ? null : hexToBytes(seedHex);
                if (seed == null || seed.length != 16) {
                    send(ex, 400, "text/plain", "missing seed".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                byte[] answer = state(REFUSED, "account activation refused", null).toJSONString()
                        .getBytes(StandardCharsets.UTF_8);
                Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seed, "AES"));
                send(ex, 200, "text/plain", Base64.getEncoder().encodeToString(aes.doFinal(answer))
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            case "profile/latestres": {
                FormData form = FormData.parse(contentType, body);
                record(route, JSON.toJSONString(form.fields));
                String code = safe(form.get("code"));
                File file = new File(filesRoot, "profiles/" + code);
                if (!file.isFile()) {
                    file = new File(filesRoot, "profiles/" + code + ".json");
                }
                sendJson(ex, file.isFile()
                        ? state(0, "ok", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                        : state(1, "no resource " + code, null));
                return;
            }
            case "latestres": {
                // VIN database: DES-CBC (key = IV = CLDDK) both ways.
                FormData form = FormData.parse(contentType, body);
                String parameters = form.get("parameters");
                if (desKey == null || parameters == null) {
                    send(ex, 500, "text/plain", "no DES key set / no parameters".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                // the client escaped + / = itself before the form encoding
                parameters = parameters.replace("%2B", "+").replace("%2F", "/").replace("%3D", "=");
                String plain = des(Cipher.DECRYPT_MODE, parameters);
                record(route, plain);
                String code = safe(JSON.parseObject(plain).getString("code"));
                Latest latest = latest(new File(filesRoot, "vindb/" + code));
                JSONObject answer;
                if (latest == null) {
                    answer = state(1, "no database " + code, null);
                } else {
                    JSONObject data = new JSONObject();
                    data.put("ver", latest.version);
                    data.put("url", urlOf(latest.file));
                    answer = state(0, "ok", data);
                }
                send(ex, 200, "text/plain", des(Cipher.ENCRYPT_MODE, answer.toJSONString()).getBytes(StandardCharsets.US_ASCII));
                return;
            }
            case "login/getOssDirectParam": {
                record(route, new String(body, StandardCharsets.UTF_8));
                JSONObject policy = new JSONObject();
                policy.put("expiration", System.currentTimeMillis() + 3600_000L);
                policy.put("conditions", JSON.parseArray("[[\"content-length-range\",0,1073741824]]"));
                String policyText = Base64.getEncoder().encodeToString(policy.toJSONString().getBytes(StandardCharsets.UTF_8));
                JSONObject data = new JSONObject();
                data.put("policy", policyText);
                data.put("OSSAccessKeyId", ossAccessKeyId);
                data.put("signature", ossSignature(policyText));
                sendJson(ex, state(0, "ok", data));
                return;
            }
            case "sendmail": {
                FormData form = FormData.parse(contentType, body);
                JSONObject mail = new JSONObject(true);
                mail.putAll(form.fields);
                JSONArray attachments = new JSONArray();
                long n = received("sendmail").size() + 1;
                for (FormData.Part part : form.files.values()) {
                    String key = "mail/" + n + "/" + part.fileName;
                    objects.put(key, part.data);
                    attachments.add(key);
                }
                mail.put("attachments", attachments);
                record(route, mail.toJSONString());
                String productId = nz(form.get("productId"));
                String expected = md5Hex(("send@" + productId + productId + nz(form.get("sno")) + nz(form.get("timestamp")))
                        .getBytes(StandardCharsets.UTF_8)).toUpperCase(Locale.ENGLISH);
                if (!expected.equals(form.get("sign"))) {
                    sendJson(ex, state(2, "bad sign", null));
                } else if (nz(form.get("emails")).trim().isEmpty()) {
                    sendJson(ex, state(3, "no recipient", null));
                } else {
                    sendJson(ex, state(0, "sent to " + form.get("emails"), null));
                }
                return;
            }
            case "diagevent/report": {
                String text = new String(body, StandardCharsets.UTF_8);
                record(route, text);
                JSONObject report = JSON.parseObject(text); // a report that is not JSON fails with 500
                // the events' upload: its OSS URL, as the upload answered it
                String eventPath = stripSlash(nz(report.getString("EventPath")).replace(ossUri(), ""));
                if (nz(report.getString("Guid")).isEmpty() || nz(report.getString("SerialNo")).isEmpty()) {
                    sendJson(ex, state(2, "a report needs its Guid and SerialNo", Boolean.FALSE));
                } else if (!objects.containsKey(eventPath)) {
                    sendJson(ex, state(1, "no uploaded events at " + eventPath, Boolean.FALSE));
                } else {
                    sendJson(ex, state(0, "ok", Boolean.TRUE));
                }
                return;
            }
            default:
                send(ex, 404, "text/plain", ("no such REST path: " + route).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** FCA's AutoAuth: login gives a token to a user it holds, logout ends it; the gateway unlocks are refused. */
    private void autoAuth(HttpExchange ex, String route) throws IOException {
        String text = new String(FormData.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        record("autoauth/" + route, text);
        String token = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject answer = new JSONObject(true);
        if ("login".equals(route)) {
            JSONObject login = text.trim().startsWith("{") ? JSON.parseObject(text) : new JSONObject();
            if (nz(login.getString("password")).isEmpty()
                    || !login.getString("password").equals(autoAuthUsers.get(nz(login.getString("username"))))) {
                answer.put("errorCode", 1);
                answer.put("errorDesc", "unknown user or wrong password: " + login.getString("username"));
            } else {
                token = java.util.UUID.randomUUID().toString();
                autoAuthTokens.add(token);
                answer.put("IdToken", token);
            }
        } else if (token == null || !autoAuthTokens.contains(token)) {
            answer.put("errorCode", 2);
            answer.put("errorDesc", "not logged in");
        } else if ("logout".equals(route)) {
            autoAuthTokens.remove(token);
            answer.put("code", 0);
        } else {
            answer.put("errorCode", REFUSED);
            answer.put("errorDesc", route + " refused: gateway unlocks are not granted");
        }
        sendJson(ex, answer);
    }

    static JSONObject state(int code, String msg, Object data) {
        JSONObject result = new JSONObject(true);
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    private String des(int mode, String text) throws Exception {
        byte[] key = desKey.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    String ossSignature(String policy) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(ossSecret, "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
    }

    // ==================== OSS ====================

    private void oss(HttpExchange ex, String key) throws Exception {
        String method = ex.getRequestMethod();
        if ("PUT".equals(method)) {
            // presigned PUT (GetUploadPresignedUrl): the token of the URL must be the one issued for this key
            String token = queryParam(ex, "token");
            String issued = uploadTokens.get(key);
            if (issued == null || !issued.equals(token)) {
                send(ex, 403, "text/plain", "bad or missing upload token".getBytes(StandardCharsets.UTF_8));
                return;
            }
            objects.put(key, FormData.readAll(ex.getRequestBody()));
            record("oss PUT", key);
            send(ex, 200, "text/plain", new byte[0]);
        } else if ("POST".equals(method)) {
            FormData form = FormData.parse(ex.getRequestHeaders().getFirst("Content-Type"), FormData.readAll(ex.getRequestBody()));
            FormData.Part file = form.files.get("file");
            if (file == null) {
                send(ex, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (form.get("policy") != null) {
                // PostObject form: the signature must be the stand-in's over the policy, the policy not expired
                String policy = form.get("policy");
                JSONObject policyJson = JSON.parseObject(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8));
                if (!ossAccessKeyId.equals(form.get("OSSAccessKeyId")) || !ossSignature(policy).equals(form.get("signature"))
                        || policyJson.getLongValue("expiration") < System.currentTimeMillis()) {
                    send(ex, 403, "text/plain", "signature does not match".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String objectKey = stripSlash(form.get("key") == null ? key + "/" + file.fileName : form.get("key"));
                objects.put(objectKey, file.data);
                record("oss POST", objectKey);
                int status = 204;
                try {
                    status = Integer.parseInt(form.get("success_action_status"));
                } catch (Exception ignored) {
                    // OSS answers 204 by default
                }
                send(ex, status, "text/plain", new byte[0]);
            } else {
                storeFormUpload(ex, key, file);
            }
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            byte[] data = objects.get(key);
            if (data == null) {
                send(ex, 404, "text/plain", ("no object " + key).getBytes(StandardCharsets.UTF_8));
                return;
            }
            sendRange(ex, data.length, offset -> {
                InputStream in = new ByteArrayInputStream(data);
                in.skip(offset);
                return in;
            });
        } else {
            send(ex, 405, "text/plain", new byte[0]);
        }
    }

    /** A plain form upload of a file part: stored under "<path>/<file name>", answered with its URL. */
    private void storeFormUpload(HttpExchange ex, String path, FormData.Part file) throws IOException {
        String objectKey = path.isEmpty() ? file.fileName : path + "/" + file.fileName;
        objects.put(objectKey, file.data);
        record("upload", objectKey);
        sendJson(ex, state(0, "ok", ossUri() + "/" + objectKey));
    }

    // ==================== static files ====================

    private void files(HttpExchange ex, String relative) throws Exception {
        String method = ex.getRequestMethod();
        if ("POST".equals(method)) {
            FormData form = FormData.parse(ex.getRequestHeaders().getFirst("Content-Type"), FormData.readAll(ex.getRequestBody()));
            FormData.Part file = form.files.get("file");
            if (file == null) {
                sendJson(ex, state(1, "no file part", null));
            } else {
                storeFormUpload(ex, relative, file);
            }
            return;
        }
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        File file = new File(filesRoot, relative).getCanonicalFile();
        if (!file.getPath().startsWith(filesRoot.getCanonicalPath()) || !file.isFile()) {
            send(ex, 404, "text/plain", ("no file " + relative).getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendRange(ex, file.length(), offset -> {
            InputStream in = new FileInputStream(file);
            long skipped = 0;
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            return in;
        });
    }

    interface Opener {
        InputStream open(long offset) throws IOException;
    }

    /** Answers GET/HEAD of a resource of this length, with "Range: bytes=a-[b]" giving 206 partial content. */
    static void sendRange(HttpExchange ex, long length, Opener opener) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().startsWith("bytes=")) {
            String spec = range.trim().substring("bytes=".length());
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    start = Math.max(0, length - Long.parseLong(spec.substring(1).trim()));
                } else {
                    start = Long.parseLong(spec.substring(0, dash).trim());
                    String last = spec.substring(dash + 1).trim();
                    if (!last.isEmpty()) {
                        end = Math.min(end, Long.parseLong(last));
                    }
                }
            } catch (NumberFormatException e) {
                send(ex, 400, "text/plain", ("bad range " + range).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (start >= length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(Math.max(count, 0)));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        if (count <= 0) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, count);
        try (InputStream in = opener.open(start); OutputStream out = ex.getResponseBody()) {
            byte[] buffer = new byte[16384];
            long left = count;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n <= 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    // ==================== helpers ====================

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    static String queryParam(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static String stripSlash(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    /** A single path segment taken from a request: no separators or "..". */
    static String safe(String segment) {
        if (segment == null || segment.isEmpty() || segment.contains("/") || segment.contains("\\") || segment.contains("..")) {
            return "_";
        }
        return segment;
    }

    /** The URL under /files of a file of the served folder. */
    String urlOf(File file) throws IOException {
        String root = filesRoot.getCanonicalPath();
        String path = file.getCanonicalPath();
        return filesUri() + path.substring(root.length()).replace(File.separatorChar, '/');
    }

    /** The URL of the folder holding the file, ending with '/'. */
    String folderUrlOf(File file) throws IOException {
        String url = urlOf(file);
        return url.substring(0, url.lastIndexOf('/') + 1);
    }

    static File[] listDirs(File dir) {
        File[] dirs = dir.listFiles(File::isDirectory);
        if (dirs == null) {
            return new File[0];
        }
        Arrays.sort(dirs);
        return dirs;
    }

    static File firstFile(File dir) {
        File[] files = dir.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[0];
    }

    static final class Latest {
        final String version;
        final File file;

        Latest(String version, File file) {
            this.version = version;
            this.file = file;
        }
    }

    /** The highest version folder of dir (by compareVersions) that holds a file, with that file; null if none. */
    static Latest latest(File dir) {
        Latest best = null;
        for (File versionDir : listDirs(dir)) {
            File file = firstFile(versionDir);
            if (file != null && (best == null || compareVersions(versionDir.getName(), best.version) > 0)) {
                best = new Latest(versionDir.getName(), file);
            }
        }
        return best;
    }

    /** Version folders of dir holding a file, highest first. */
    static List<Latest> versions(File dir) {
        List<Latest> list = new ArrayList<>();
        for (File versionDir : listDirs(dir)) {
            File file = firstFile(versionDir);
            if (file != null) {
                list.add(new Latest(versionDir.getName(), file));
            }
        }
        list.sort((a, b) -> compareVersions(b.version, a.version));
        return list;
    }

    /** Compares dotted versions by their numbers ("V1.10" > "1.9"); a leading letter prefix is ignored. */
    static int compareVersions(String a, String b) {
        String[] pa = a.replaceFirst("^[^0-9]*", "").split("[^0-9]+");
        String[] pb = b.replaceFirst("^[^0-9]*", "").split("[^0-9]+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (va != vb) {
                return Long.compare(va, vb);
            }
        }
        return a.compareTo(b);
    }

    static String md5(File file) throws IOException {
        return md5Hex(Files.readAllBytes(file.toPath()));
    }

    static String md5Hex(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
