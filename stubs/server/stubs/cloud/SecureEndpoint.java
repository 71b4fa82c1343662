/*
 * STAND-IN (test code, never shipped): part of the loopback stand-in for the vendor's cloud servers, written from the
 * requests the app's cloud clients make. This file is the server side of the secure-session protocol of
 * com.draronex.dcloud.base.SecureCloudClient, used by the pad cloud (AuthService.asmx) and the upgrade cloud
 * (UpgradeService.asmx):
 *  - POST <base>/<Method>, form field "parameters";
 *  - handshake "SecuritySessionInfo": headers XT-Session-Iv (hex), XT-Key-Code "Key01", XT-Request-Id; parameters =
 *    Base64 RSA/ECB/PKCS1 (the stand-in's own key pair) of {cpuId, random, aesPassword (32 hex = AES-128 key)};
 *  - later calls: headers XT-Request-Id, XT-Session-Id, XT-Session-Iv, optional XT-Content-Encoding: gzip;
 *    parameters = Base64 AES/CBC/PKCS5 (session key, request IV) of the JSON (gzipped first when over 1024 bytes);
 *  - answers: XML whose <string> holds the Base64 AES/CBC (same key and IV) of the OperatingResult JSON
 *    {ErrorCode, Message, Result}, gzipped first (XT-Content-Encoding: gzip) when over 1024 bytes; header XT-Sign =
 *    Base64 SHA256withRSA(requestId + content); XT-Error-Code; an unknown or expired session answers 100108.
 * Licence, activation, subscription and purchase methods always answer CloudStandIn.REFUSED.
 */
package stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SecureEndpoint {

    /** The session id is unknown or expired: the client shakes hands again and retries once. */
    static final int SESSION_EXPIRED = 100108;
    /** The handshake could not be read (unknown key code, or not encrypted with the stand-in's key). */
    static final int HANDSHAKE_FAILED = 100103;

    /** Methods that ask for a licence, an activation, a subscription or a purchase: always refused. */
    static final Set<String> REFUSED_METHODS = new HashSet<>(Arrays.asList(
            "ActivateAccount", "ActivateCard", "ActivateNewAnyscan", "ThirdActivateAccount", "GetAuthFile",
            "BindPart", "GetBindPart", "Emulate", "GetEmulateState", "QueryPinPrice", "BeginTrade", "EndTrade",
            "GetPinQrcode", "GetTradeStateByQrcode", "GetVPIN", "GetVWPin", "GetVWPinOrder", "GetVWPinState",
            "OnlineSCallService"));

    /** CallService services that are such checks (zone allowance). */
    static final Set<String> REFUSED_SERVICES = new HashSet<>(Arrays.asList(
            "draronex.net.zonerule/zone_rule/ifallow"));

    /** Methods that only record what the device reports. */
    static final Set<String> REPORT_METHODS = new HashSet<>(Arrays.asList(
            "ReportVersionInfo", "ReportLocation", "ReportVIN", "ReportDownloadRecords", "ReportSwitchAction",
            "SavePackageUpgradeRecord"));

    /** Reports that belong to a logged-in device: their SessionID must be a live login session. */
    static final Set<String> SESSION_REPORTS = new HashSet<>(Arrays.asList(
            "ReportLocation", "ReportVIN"));

    static final class Session {
        final String key;
        final long expires;

        Session(String key, long expires) {
            this.key = key;
            this.expires = expires;
        }
    }

    final CloudStandIn cloud;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();

    SecureEndpoint(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    void handle(HttpExchange ex, String method) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) {
            CloudStandIn.send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        FormData form = FormData.parse(ex.getRequestHeaders().getFirst("Content-Type"), FormData.readAll(ex.getRequestBody()));
        String parameters = form.get("parameters");
        String requestId = ex.getRequestHeaders().getFirst("XT-Request-Id");
        String iv = ex.getRequestHeaders().getFirst("XT-Session-Iv");
        if (parameters == null || requestId == null || iv == null) {
            CloudStandIn.send(ex, 400, "text/plain", "parameters, XT-Request-Id and XT-Session-Iv are needed".getBytes(StandardCharsets.UTF_8));
            return;
        }

        if ("SecuritySessionInfo".equals(method)) {
            JSONObject handshake;
            try {
                if (!"Key01".equals(ex.getRequestHeaders().getFirst("XT-Key-Code"))) {
                    throw new IllegalArgumentException("unknown key code");
                }
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, cloud.keyPair.getPrivate());
                handshake = JSON.parseObject(new String(rsa.doFinal(Base64.getDecoder().decode(parameters)), StandardCharsets.UTF_8));
            } catch (Exception e) {
                errorHeader(ex, HANDSHAKE_FAILED);
                return;
            }
            String aesPassword = handshake.getString("aesPassword");
            byte[] key = aesPassword == null ? null : CloudStandIn.hexToBytes(aesPassword);
            if (key == null || key.length != 16) {
                errorHeader(ex, HANDSHAKE_FAILED);
                return;
            }
            handshake.remove("aesPassword");
            cloud.record(method, handshake.toJSONString());
            long seconds = cloud.sessionSeconds;
            String sessionId = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sessionId, new Session(aesPassword, System.currentTimeMillis() + seconds * 1000L));
            JSONObject result = new JSONObject(true);
            result.put("sessionId", sessionId);
            result.put("remainingExpirationTime", seconds);
            reply(ex, requestId, aesPassword, iv, ok(result));
            return;
        }

        String sessionId = ex.getRequestHeaders().getFirst("XT-Session-Id");
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null || session.expires < System.currentTimeMillis()) {
            if (sessionId != null) {
                sessions.remove(sessionId);
            }
            errorHeader(ex, SESSION_EXPIRED);
            return;
        }
        byte[] plain = aes(Cipher.DECRYPT_MODE, session.key, iv, Base64.getDecoder().decode(parameters));
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("XT-Content-Encoding"))) {
            plain = gunzip(plain);
        }
        String text = new String(plain, StandardCharsets.UTF_8);
        reply(ex, requestId, session.key, iv, call(method, text));
    }

    // ==================== the methods ====================

    JSONObject call(String method, String text) throws Exception {
        JSONObject p = text.trim().startsWith("{") ? JSON.parseObject(text) : new JSONObject();
        if (!"CallService".equals(method)) {
            cloud.record(method, text);
        }
        if (REFUSED_METHODS.contains(method)) {
            return error(CloudStandIn.REFUSED, method + " refused: licences, activations and subscriptions are not granted");
        }
        if (REPORT_METHODS.contains(method)) {
            if (SESSION_REPORTS.contains(method) && !loggedIn(p.getString("SessionID"))) {
                return error(CloudStandIn.NOT_LOGGED_IN, "not logged in");
            }
            return ok(isOk(true));
        }
        switch (method) {
            case "Login":
                return login(p);
            case "QuerySession": {
                String clientId = p.getString("SessionID") == null ? null : cloud.loginSessions.get(p.getString("SessionID"));
                CloudStandIn.Account account = clientId == null ? null : cloud.accounts.get(clientId);
                if (account == null) {
                    return error(CloudStandIn.NOT_LOGGED_IN, "session not valid");
                }
                JSONObject result = new JSONObject();
                result.put("String", account.accountName);
                return ok(result);
            }
            case "CheckVersion":
                return checkVersion(p);
            case "GetHelpManual": {
                File dir = new File(cloud.filesRoot, "manuals/" + CloudStandIn.safe(p.getString("Code")) + "/"
                        + CloudStandIn.safe(p.getString("LanguageCode")));
                File file = CloudStandIn.firstFile(dir);
                if (file == null) {
                    return error(1, "no manual " + p.getString("Code") + " in " + p.getString("LanguageCode"));
                }
                JSONObject result = new JSONObject();
                result.put("downloadUrl", cloud.urlOf(file));
                return ok(result);
            }
            case "GetUpdateListExV2":
                return updateList(p);
            case "GetPartialPackage":
                return partialPackages(p);
            case "GetLanguageInfo": {
                Set<String> languages = new TreeSet<>();
                for (File code : CloudStandIn.listDirs(new File(cloud.filesRoot, "packages"))) {
                    for (File language : CloudStandIn.listDirs(code)) {
                        languages.add(language.getName());
                    }
                }
                JSONArray list = new JSONArray();
                for (String language : languages) {
                    JSONObject entry = new JSONObject();
                    entry.put("Code", language);
                    list.add(entry);
                }
                return ok(list);
            }
            case "GetDeviceInfo": {
                JSONObject menu = new JSONObject();
                menu.put("softwareUndisplayList", new JSONArray(new java.util.ArrayList<>(cloud.hiddenSoftware)));
                JSONObject result = new JSONObject();
                result.put("menuInfo", menu);
                return ok(result);
            }
            case "GetClientConfig":
                return ok(clientConfig());
            case "CheckUsedCountry": {
                JSONObject result = new JSONObject();
                result.put("NeedChange", cloud.targetChannel != null);
                result.put("TargetChannelName", cloud.targetChannel);
                return ok(result);
            }
            case "ChangeUsedCountry":
                return ok(isOk(cloud.targetChannel != null && cloud.targetChannel.equals(p.getString("ChannelName"))));
            case "AckChangeUsedCountry": {
                boolean moved = cloud.targetChannel != null && cloud.targetChannel.equals(p.getString("ChannelName"));
                if (moved) {
                    cloud.targetChannel = null;
                }
                return ok(isOk(moved));
            }
            case "GetTransResults": {
                JSONArray keys = p.getJSONArray("transKeys");
                Map<String, String> dictionary = cloud.translations.get(String.valueOf(p.getString("destLang")));
                JSONArray values = new JSONArray();
                if (keys != null) {
                    for (Object key : keys) {
                        String k = String.valueOf(key);
                        values.add(dictionary != null && dictionary.containsKey(k) ? dictionary.get(k) : k);
                    }
                }
                JSONObject result = new JSONObject();
                result.put("transValues", values);
                return ok(result);
            }
            case "GetUploadPresignedUrl": {
                if (!loggedIn(p.getString("SessionID"))) {
                    return error(CloudStandIn.NOT_LOGGED_IN, "not logged in");
                }
                String key = CloudStandIn.stripSlash(CloudStandIn.nz(p.getString("OSSFilePath")));
                if (key.isEmpty() || key.contains("..")) {
                    return error(2, "no OSS file path");
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                cloud.uploadTokens.put(key, token);
                JSONObject header = new JSONObject(true);
                header.put("Name", "Content-Type");
                header.put("Value", "application/octet-stream");
                JSONObject result = new JSONObject(true);
                result.put("Url", cloud.ossUri() + "/" + key + "?token=" + token);
                result.put("FullPath", key);
                result.put("Headers", new JSONArray(java.util.Collections.singletonList(header)));
                return ok(result);
            }
            case "AddCustomerFeedback":
                if (!loggedIn(p.getString("SessionID")) || CloudStandIn.nz(p.getString("Content")).trim().isEmpty()) {
                    return error(2, "a feedback needs a login session and its Content");
                }
                return ok(isOk(true));
            case "SendPhoneCheckCode":
                if (!CloudStandIn.nz(p.getString("Phone")).matches("\\+?[0-9]{6,15}")) {
                    return error(2, "no phone number to send a check code to: " + p.getString("Phone"));
                }
                return ok(isOk(true));
            case "CallService":
                return callService(p);
            default:
                return error(CloudStandIn.NOT_SERVED, method + " is not served by the stand-in");
        }
    }

    private JSONObject login(JSONObject p) {
        String clientId = p.getString("ClientID");
        CloudStandIn.Account account = clientId == null ? null : cloud.accounts.get(clientId);
        if (account == null) {
            return error(100201, "device " + clientId + " is not registered");
        }
        long now = System.currentTimeMillis();
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        cloud.loginSessions.put(sessionId, clientId);
        JSONObject device = new JSONObject(true);
        device.put("DeviceId", clientId);
        device.put("SerialNo", account.serialNo);
        device.put("AccountName", account.accountName);
        JSONObject result = new JSONObject(true);
        result.put("SessionID", sessionId);
        result.put("ServerCode", p.getString("NetworkTag"));
        result.put("AccountName", account.accountName);
        result.put("NickName", account.nickName);
        result.put("PhoneValid", account.phone != null);
        result.put("Phone", account.phone);
        result.put("EmailValid", account.email != null);
        result.put("Email", account.email);
        result.put("CreateTime", account.createTime);
        result.put("LastLogin", account.lastLogin == 0 ? now : account.lastLogin);
        result.put("ProductCultureInfo", p.getString("CultureInfo"));
        result.put("HasNotice", false);
        result.put("UpgradeServer", cloud.baseUrl());
        result.put("AllDevices", new JSONArray(java.util.Collections.singletonList(device)));
        result.put("Status", 0);
        result.put("Timestamp", now);
        result.put("SerialNo", account.serialNo);
        // the device's service licence as the stand-in serves it: none granted, already expired, no service sets
        JSONObject serviceSet = new JSONObject(true);
        serviceSet.put("DevID", clientId);
        serviceSet.put("TrialDays", 0);
        serviceSet.put("ExpireDate", 0);
        serviceSet.put("RegTime", account.createTime);
        serviceSet.put("SvcSets", new JSONArray());
        result.put("ServiceSet", serviceSet);
        account.lastLogin = now;
        return ok(result);
    }

    private JSONObject checkVersion(JSONObject p) throws IOException {
        File dir = new File(cloud.filesRoot, "apps/" + CloudStandIn.safe(p.getString("PID")));
        CloudStandIn.Latest latest = null;
        for (CloudStandIn.Latest candidate : CloudStandIn.versions(dir)) {
            if (candidate.version.matches("\\d+") && candidate.file.getName().endsWith(".apk")) {
                latest = candidate;
                break;
            }
        }
        if (latest == null) {
            return error(1, "no version published for " + p.getString("PID"));
        }
        int newVersion = Integer.parseInt(latest.version);
        String apk = latest.file.getName();
        JSONObject result = new JSONObject(true);
        result.put("SessionID", p.getString("SessionID"));
        result.put("Code", latest.version);
        result.put("URL", cloud.urlOf(latest.file));
        result.put("Forced", false);
        result.put("ForceUpgrade", false);
        result.put("MD5", CloudStandIn.md5(latest.file));
        result.put("PublishDatetime", latest.file.lastModified());
        result.put("NewVersion", newVersion);
        result.put("Description", new JSONArray());
        result.put("OtaPackageUrl", cloud.urlOf(latest.file));
        result.put("OtaPackageHash", CloudStandIn.md5(latest.file));
        result.put("OtaPackageSize", latest.file.length());
        result.put("NeedUpgrade", newVersion > p.getIntValue("CurrentVersion"));
        result.put("Folder", apk.substring(0, apk.length() - ".apk".length()));
        return ok(result);
    }

    private JSONObject updateList(JSONObject p) throws IOException {
        if (!loggedIn(p.getString("Ticket"))) {
            return error(CloudStandIn.NOT_LOGGED_IN, "not logged in");
        }
        String language = p.getString("LanguageCode");
        int perCode = Math.max(1, p.getIntValue("NumPerCode"));
        JSONArray list = new JSONArray();
        for (File codeDir : CloudStandIn.listDirs(new File(cloud.filesRoot, "packages"))) {
            File languageDir = null;
            for (File candidate : CloudStandIn.listDirs(codeDir)) {
                if (candidate.getName().equalsIgnoreCase(String.valueOf(language))) {
                    languageDir = candidate;
                }
            }
            if (languageDir == null) {
                continue;
            }
            int n = 0;
            for (CloudStandIn.Latest version : CloudStandIn.versions(languageDir)) {
                if (n++ >= perCode) {
                    break;
                }
                JSONArray incVersions = new JSONArray();
                for (File patch : CloudStandIn.listDirs(new File(cloud.filesRoot,
                        "patches/" + codeDir.getName() + "/" + languageDir.getName()))) {
                    String[] fromTo = patch.getName().split("_", 2);
                    if (fromTo.length == 2 && fromTo[1].equals(version.version) && CloudStandIn.firstFile(patch) != null) {
                        incVersions.add(fromTo[0]);
                    }
                }
                JSONObject soft = new JSONObject(true);
                soft.put("CodeNo", codeDir.getName());
                soft.put("SelName", codeDir.getName());
                soft.put("ProductSN", p.getString("ProductSN"));
                soft.put("Version", version.version);
                soft.put("LanguageCode", languageDir.getName());
                soft.put("AddTime", version.file.lastModified());
                soft.put("FileName", version.file.getName());
                soft.put("FilePath", cloud.folderUrlOf(version.file));
                soft.put("IncVersions", incVersions);
                soft.put("Desc", new JSONArray());
                soft.put("IsCheck", false);
                list.add(soft);
            }
        }
        JSONObject cdn = new JSONObject(true);
        cdn.put("Domain", cloud.baseUrl());
        cdn.put("PacketSizeLimit", 2048);
        cdn.put("RetriesNumLimit", 5);
        cdn.put("RetriesInterval", 1);
        cdn.put("Weight", 1);
        JSONObject strategy = new JSONObject();
        strategy.put("CdnStrategyList", new JSONArray(java.util.Collections.singletonList(cdn)));
        JSONObject info = new JSONObject(true);
        info.put("PSUpdateSoftWithSecurityList", list);
        info.put("StrategyInfo", strategy);
        // The app reads this Result as text: Base64 of the GZIP of the JSON (UpdateListHandler: Base64 decode,
        // then PayloadUtils.decodeText).
        return ok(Base64.getEncoder().encodeToString(gzip(info.toJSONString().getBytes(StandardCharsets.UTF_8))));
    }

    private JSONObject partialPackages(JSONObject p) throws IOException {
        JSONArray list = new JSONArray();
        JSONArray params = p.getJSONArray("ParamList");
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                JSONObject one = params.getJSONObject(i);
                File dir = new File(cloud.filesRoot, "patches/" + CloudStandIn.safe(one.getString("packageCode")) + "/"
                        + CloudStandIn.safe(one.getString("languageCode")) + "/"
                        + CloudStandIn.safe(one.getString("originVersion") + "_" + one.getString("destVersion")));
                File file = CloudStandIn.firstFile(dir);
                if (file == null) {
                    continue;
                }
                JSONObject patch = new JSONObject(true);
                patch.put("name", file.getName());
                patch.put("url", cloud.folderUrlOf(file));
                patch.put("mD5", CloudStandIn.md5(file));
                patch.put("originVersion", one.getString("originVersion"));
                patch.put("destVersion", one.getString("destVersion"));
                list.add(patch);
            }
        }
        return ok(list);
    }

    private JSONObject clientConfig() {
        Set<String> languages = new TreeSet<>();
        for (File code : CloudStandIn.listDirs(new File(cloud.filesRoot, "packages"))) {
            for (File language : CloudStandIn.listDirs(code)) {
                languages.add(language.getName());
            }
        }
        JSONArray cultures = new JSONArray();
        for (String language : languages) {
            // the app keeps code by culture id ("en-US" -> "EN") and looks its culture up there
            JSONObject culture = new JSONObject(true);
            culture.put("id", "EN".equals(language) ? "en-US" : "CN".equals(language) ? "zh-CN"
                    : language.toLowerCase(java.util.Locale.ENGLISH) + "-" + language);
            culture.put("code", language);
            cultures.add(culture);
        }
        JSONArray operations = new JSONArray();
        for (String code : new TreeSet<>(cloud.packageOperations.keySet())) {
            JSONObject operation = new JSONObject(true);
            operation.put("pkgId", code);
            operation.put("operType", cloud.packageOperations.get(code));
            operations.add(operation);
        }
        JSONArray configs = new JSONArray();
        for (String language : languages) {
            JSONObject config = new JSONObject(true);
            config.put("supportCulture", language);
            config.put("diagPkgOpers", operations);
            configs.add(config);
        }
        JSONObject result = new JSONObject(true);
        result.put("suptCultures", cultures);
        result.put("diagPkgConfigs", configs);
        return result;
    }

    /** CallService: the pad cloud's proxy to its inner services, chosen by ServiceName + Invoke. */
    private JSONObject callService(JSONObject p) throws IOException {
        String service = CloudStandIn.nz(p.getString("ServiceName")) + CloudStandIn.nz(p.getString("Invoke"));
        cloud.record(service, CloudStandIn.nz(p.getString("Content")));
        if (REFUSED_SERVICES.contains(service)) {
            return error(CloudStandIn.REFUSED, service + " refused");
        }
        if (p.getBooleanValue("CheckSession") && !loggedIn(p.getString("SessionID"))) {
            return error(CloudStandIn.NOT_LOGGED_IN, "not logged in");
        }
        // the content as the services read it: a JSON object or form fields
        String text = CloudStandIn.nz(p.getString("Content")).trim();
        JSONObject c = text.startsWith("{") ? JSON.parseObject(text) : new JSONObject(new java.util.HashMap<String, Object>(FormData.parseUrlEncoded(text).fields));
        CloudStandIn.Account account = cloud.accounts.get(CloudStandIn.nz(cloud.loginSessions.get(CloudStandIn.nz(p.getString("SessionID")))));
        switch (service) {
            case "draronex.net.diagnosis_data/applog/upload": {
                // answered as OperatingResult<OperatingResult>
                JSONObject inner = new JSONObject(true);
                inner.put("ErrorCode", 0);
                inner.put("Message", "stored " + CloudStandIn.nz(p.getString("Content")).length() + " characters");
                return ok(inner);
            }
            case "draronex.net.autovin/autovin_log/add":
                if (CloudStandIn.nz(c.getString("vin")).length() != 17) {
                    return error(2, "no 17-character vin: " + c.getString("vin"));
                }
                return ok(CloudStandIn.state(0, "ok", null));
            case "draronex.net.wx_diesel/commonDiagsourcebind/diagsource":
                return found(c.getString("type"), cloud.diagSources.get(CloudStandIn.nz(c.getString("type"))));
            case "draronex-pubquery/malCode/findCode": {
                JSONArray codes = new JSONArray();
                for (String dtc : CloudStandIn.nz(c.getString("dtcValue")).split(",")) {
                    String key = c.getString("brand") + "/" + c.getString("ecu") + "/" + dtc.trim();
                    if (cloud.faultCodes.containsKey(key)) {
                        JSONObject code = new JSONObject(true);
                        code.put("dtcValue", dtc.trim());
                        code.put("text", cloud.faultCodes.get(key));
                        codes.add(code);
                    }
                }
                return found(c.getString("brand") + " " + c.getString("ecu"), codes.isEmpty() ? null : codes);
            }
            case "draronex.net.repair/repair/list": {
                JSONArray items = new JSONArray();
                for (Map.Entry<String, String[]> repair : cloud.repairs.entrySet()) {
                    JSONObject item = new JSONObject(true);
                    item.put("id", repair.getKey());
                    item.put("name", repair.getValue()[0]);
                    items.add(item);
                }
                return found(c.getString("sno"), serialKnown(c.getString("sno")) ? items : null);
            }
            case "draronex.net.repair/repair/childtable": {
                String[] repair = cloud.repairs.get(CloudStandIn.nz(c.getString("id")));
                return found(c.getString("id"), repair == null ? null : Arrays.asList(repair).subList(1, repair.length));
            }
            case "draronex.net.account/thirdparty/list":
                return found("account", account == null ? null : new JSONObject(new java.util.TreeMap<>(account.thirdPartyAccounts)));
            case "draronex.net.account/thirdparty/remove":
                return found(c.getString("platform"), account == null ? null : account.thirdPartyAccounts.remove(CloudStandIn.nz(c.getString("platform"))));
            case "draronex.net.expert/expert/logintype": {
                String[] expert = cloud.experts.get(CloudStandIn.nz(c.getString("loginno")));
                boolean valid = expert != null && expert[0].equals(c.getString("pwd")) && serialKnown(c.getString("diag_sno"));
                JSONObject type = new JSONObject(true);
                type.put("loginno", c.getString("loginno"));
                type.put("loginType", valid ? Integer.valueOf(expert[1]) : null);
                return found(c.getString("loginno"), valid ? type : null);
            }
            case "draronex.net.wx_diesel/bpic/append": {
                JSONArray urls = c.getJSONArray("urls");
                if (CloudStandIn.nz(c.getString("rep_guid")).isEmpty() || urls == null || urls.isEmpty()) {
                    return error(2, "a BPIC append needs rep_guid and urls");
                }
                java.util.List<String> held = cloud.bpicUrls.computeIfAbsent(c.getString("rep_guid"), k -> new java.util.ArrayList<>());
                held.addAll(urls.toJavaList(String.class));
                return ok(CloudStandIn.state(0, "ok", new JSONArray(new java.util.ArrayList<>(held))));
            }
            case "draronex.net.autovin/vehicle/findbyvin":
                return found(c.getString("vin"), cloud.vehicles.get(CloudStandIn.nz(c.getString("vin"))));
            case "draronex.net.bralevia/qcfile/list": {
                // the files of the device's folder bralevia/<SerialNo>[/<parent_abs_path>], one page
                File dir = new File(cloud.filesRoot, "bralevia/" + CloudStandIn.safe(c.getString("SerialNo")) + "/"
                        + CloudStandIn.stripSlash(CloudStandIn.nz(c.getString("parent_abs_path")).replace("..", "_")));
                File[] files = dir.listFiles(File::isFile);
                if (files == null) {
                    return error(1, "no BraleVia folder " + dir.getName() + " for " + c.getString("SerialNo"));
                }
                Arrays.sort(files);
                int size = Math.max(1, c.getIntValue("PageSize"));
                JSONArray ecuFiles = new JSONArray();
                for (int i = c.getIntValue("PageIndex") * size; i < files.length && ecuFiles.size() < size; i++) {
                    JSONObject file = new JSONObject(true);
                    file.put("name", files[i].getName());
                    file.put("size", files[i].length());
                    file.put("url", cloud.urlOf(files[i]));
                    ecuFiles.add(file);
                }
                JSONObject list = new JSONObject();
                list.put("ecuFiles", ecuFiles);
                return ok(list);
            }
            case "draronex.net.diag_config/diagconfig/oper": {
                JSONArray list = new JSONArray();
                for (String code : new TreeSet<>(cloud.packageOperations.keySet())) {
                    JSONObject model = new JSONObject(true);
                    model.put("soft_code", code);
                    model.put("oper_type", cloud.packageOperations.get(code));
                    list.add(model);
                }
                return ok(CloudStandIn.state(0, "ok", list));
            }
            default:
                return error(CloudStandIn.NOT_SERVED, "service " + service + " is not served by the stand-in");
        }
    }

    /** The service's answer: what the request named (data, as a StateResult), or an error if it held nothing. */
    private static JSONObject found(String named, Object data) {
        return data == null ? error(1, "nothing held for " + named) : ok(CloudStandIn.state(0, "ok", data));
    }

    private boolean serialKnown(String serialNo) {
        for (CloudStandIn.Account account : cloud.accounts.values()) {
            if (account.serialNo != null && account.serialNo.equals(serialNo)) {
                return true;
            }
        }
        return false;
    }

    private boolean loggedIn(String sessionId) {
        return sessionId != null && cloud.loginSessions.containsKey(sessionId);
    }

    static JSONObject ok(Object result) {
        JSONObject answer = new JSONObject(true);
        answer.put("ErrorCode", 0);
        answer.put("Message", "ok");
        answer.put("Result", result);
        return answer;
    }

    static JSONObject error(int code, String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("ErrorCode", code);
        answer.put("Message", message);
        return answer;
    }

    static JSONObject isOk(boolean value) {
        JSONObject result = new JSONObject();
        result.put("IsOK", value);
        return result;
    }

    // ==================== the wire ====================

    private void reply(HttpExchange ex, String requestId, String keyHex, String ivHex, JSONObject answer) throws Exception {
        byte[] json = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        if (json.length > 1024) {
            json = gzip(json);
            ex.getResponseHeaders().set("XT-Content-Encoding", "gzip");
        }
        String content = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, keyHex, ivHex, json));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(cloud.keyPair.getPrivate(), new SecureRandom());
        signer.update((requestId + content).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("XT-Sign", Base64.getEncoder().encodeToString(signer.sign()));
        ex.getResponseHeaders().set("XT-Error-Code", "0");
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">" + content + "</string>";
        CloudStandIn.send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void errorHeader(HttpExchange ex, int code) throws IOException {
        ex.getResponseHeaders().set("XT-Error-Code", String.valueOf(code));
        CloudStandIn.send(ex, 200, "text/xml; charset=utf-8", new byte[0]);
    }

    static byte[] aes(int mode, String keyHex, String ivHex, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(CloudStandIn.hexToBytes(keyHex), "AES"),
                new IvParameterSpec(CloudStandIn.hexToBytes(ivHex)));
        return cipher.doFinal(data);
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return FormData.readAll(in);
        }
    }
}
