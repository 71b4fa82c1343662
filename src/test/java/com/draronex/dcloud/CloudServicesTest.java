package com.draronex.dcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.base.SecureCloudClient;
import com.draronex.dcloud.models.CheckAppVersionServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.dcloud.parameter.GetOSSAuthorizeParameter;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.diagnostic.framework.MetaDataReader;
import com.draronex.settings.ApplicationProfileStore;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.files.FileUtils;

import stubs.cloud.CloudStandIn;
import app.AppStatics;

/** The cloud calls of com.draronex.dcloud against the loopback cloud stand-in, at the URLs the settings give. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {

    private CloudStandIn cloud;
    private Context context;
    private ModelProfile profile;
    private String clientId;

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        cloud = new CloudStandIn().start();
        context = RuntimeEnvironment.getApplication();
        profile = SettingsStore.getInstance(context).getModelProfile();
        profile.setCloudPadServiceUri(cloud.padServiceUri());
        profile.setCloudUpgradeServiceUri(cloud.upgradeServiceUri());
        profile.setCloudCheckUIUri(cloud.restUri());
        profile.setVciCheckingVerUri(cloud.restUri());
        profile.setEmailSendUri(cloud.restUri());
        MetaDataReader.metaDataCache.put("CLDRK", cloud.publicKeyBase64());
        SecureCloudClient.session = null;
        // the device's identity, as a vendor device's system provisions it (not an activation)
        Settings.System.putInt(context.getContentResolver(), "draronex_otaport", 1);
        Settings.System.putString(context.getContentResolver(), "draronex_deviceid", "DEV-0001");
        Settings.System.putString(context.getContentResolver(), "draronex_serialno", "SN0001");
        DeviceCompat.deviceType = 4;
        clientId = DeviceCompat.getDeviceId(context);
        cloud.addAccount(clientId, "tester", "pw", "SN0001");
    }

    @After
    public void tearDown() {
        SecureCloudClient.session = null;
        MetaDataReader.metaDataCache.remove("CLDRK");
        // the URLs set here go with the profile held in memory: it is read again from its file
        ApplicationProfileStore.getApplicationProfile(context, true);
        cloud.stop();
        // the identity goes with this test: threads still running read a plain device again
        Settings.System.putString(context.getContentResolver(), "draronex_otaport", null);
        AppStatics.reset();
    }

    /** Login as the session manager sends it: the device id only. */
    private OperatingResult<LoginServiceResult> login() {
        return login("EN");
    }

    private OperatingResult<LoginServiceResult> login(String networkTag) {
        LoginServiceParameter parameter = new LoginServiceParameter();
        parameter.ClientID = clientId;
        parameter.NetworkTag = networkTag;
        parameter.TimeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        parameter.CultureInfo = "en-US";
        return new NetPadCloudAuthService(profile.getCloudPadServiceUri()).login(parameter);
    }

    @Test
    public void handshakeThenLoginAnswersFromTheAccount() {
        assertEquals("DEV-0001", clientId);
        assertFalse(DeviceCompat.isActivated(context));
        OperatingResult<LoginServiceResult> result = login();
        assertNotNull(result);
        assertTrue(result.Message, result.isSuccess());
        assertEquals("tester", result.Result.AccountName);
        assertEquals("SN0001", result.Result.SerialNo);
        assertEquals(cloud.baseUrl(), result.Result.UpgradeServer);
        // one handshake, then the login in the session it opened
        assertEquals(1, cloud.received("SecuritySessionInfo").size());
        assertEquals(clientId, JSON.parseObject(cloud.received("Login").get(0)).getString("ClientID"));

        // an unknown device is refused, and the refusal reaches the caller
        clientId = "nobody";
        OperatingResult<LoginServiceResult> refused = login();
        assertFalse(refused.isSuccess());
        assertNull(refused.Result);
    }

    @Test
    public void expiredSessionIsRenewedAndTheCallRetried() {
        assertTrue(login().isSuccess());
        cloud.expireSecureSessions();
        OperatingResult<LoginServiceResult> again = login();
        assertTrue(again.Message, again.isSuccess());
        assertEquals(2, cloud.received("SecuritySessionInfo").size());
        assertEquals(2, cloud.received("Login").size());
    }

    @Test
    public void requestAndReplyOverOneKilobyteTravelGzipped() {
        StringBuilder tag = new StringBuilder();
        while (tag.length() < 1500) {
            tag.append("EN-").append(tag.length());
        }
        OperatingResult<LoginServiceResult> result = login(tag.toString());
        assertTrue(result.Message, result.isSuccess());
        // the tag went out in the gzipped request and came back in the gzipped reply
        assertEquals(tag.toString(), result.Result.ServerCode);
    }

    @Test
    public void checkVersionAndUpdateListAnswerFromTheServedFiles() throws Exception {
        String pid = DeviceCompat.getPackageSuffix(context);
        cloud.putFile("apps/" + pid + "/120/com.example.app.apk", new byte[]{1, 2, 3});
        cloud.putFile("packages/BENZ/EN/V10.20/BENZ_V10.20.zip", "pkg".getBytes(StandardCharsets.UTF_8));
        LoginServiceResult login = login().Result;

        CheckAppVersionServiceParameter check = new CheckAppVersionServiceParameter("en-US");
        check.SessionID = login.SessionID;
        OperatingResult<CheckAppVersionServiceResult> version =
                new NetPadCloudAuthService(profile.getCloudPadServiceUri()).checkVersion(check);
        assertTrue(version.Message, version.isSuccess());
        assertEquals(Integer.valueOf(120), version.Result.NewVersion);
        assertEquals("5289df737df57326fcdd22597afb1fac", version.Result.MD5.toLowerCase());

        GetUpdateListParameter parameter = new GetUpdateListParameter();
        parameter.CultureInfo = "en-US";
        parameter.LanguageCode = "EN";
        parameter.NumPerCode = 1;
        parameter.ProductSN = login.SerialNo;
        parameter.Server = "EN";
        parameter.Ticket = login.SessionID;
        NetPadCloudUpgradeService upgrade = new NetPadCloudUpgradeService(profile.getCloudUpgradeServiceUri());
        OperatingResult<String> list = upgrade.getUpdateList(parameter.toString());
        assertTrue(list.Message, list.isSuccess());
        assertTrue(list.Result, list.Result.length() > 0);

        // without a login ticket the list is refused
        parameter.Ticket = "none";
        assertFalse(upgrade.getUpdateList(parameter.toString()).isSuccess());
    }

    @Test
    public void restCallsCheckUiVciVersionsAndSendMail() throws Exception {
        String model = "X431";
        cloud.putFile("ui/" + model + "/1.0.7/ui_1.0.7.zip", new byte[]{9});
        cloud.putFile("vci/3/fw_v2.bin", new byte[]{7, 7});
        CheckUIParameter ui = new CheckUIParameter();
        ui.model = model;
        ui.sno = "SN0001";
        StateResult<UIVersionModel> uiResult = new UICloudService(profile.getCloudCheckUIUri()).checkUI(ui);
        assertTrue(uiResult.isSuccess());
        assertEquals("1.0.7", uiResult.data.ver);
        assertEquals(cloud.fileUrl("ui/" + model + "/1.0.7/ui_1.0.7.zip"), uiResult.data.url);

        OperatingResult<List<VCIVersionResult.BinsInfo>> vci = new VciCheckService(profile.getVciCheckingVerUri()).getVciVersions();
        assertTrue(vci.isSuccess());
        assertEquals(1, vci.Result.size());
        assertEquals(3, vci.Result.get(0).getType());

        // the mail form as SendMailTask builds it, with one attachment
        File attachment = new File(context.getCacheDir(), "report.pdf");
        Files.write(attachment.toPath(), "PDF".getBytes(StandardCharsets.UTF_8));
        String productId = "X431";
        String timestamp = "" + System.currentTimeMillis();
        HashMap params = new HashMap();
        params.put("productId", productId);
        params.put("sno", "SN0001");
        params.put("timestamp", timestamp);
        params.put("sign", FileUtils.md5String("send@" + productId + productId + "SN0001" + timestamp).toUpperCase());
        params.put("subject", "report");
        params.put("content", "see attachment");
        params.put("emails", "a@example.com");
        HashMap files = new HashMap();
        files.put("attachments", attachment.getPath());
        EmailCloudService mail = new EmailCloudService(profile.getEmailSendUri());
        assertTrue(mail.sendMail(params, files));
        assertArrayEquals("PDF".getBytes(StandardCharsets.UTF_8), cloud.uploaded("mail/1/report.pdf"));
        // a wrong signature is not sent
        params.put("sign", "0");
        assertFalse(mail.sendMail(params, null));
    }

    @Test
    public void fileGoesToOssThroughThePresignedUrl() throws Exception {
        File log = new File(context.getCacheDir(), "diag.log");
        Files.write(log.toPath(), "log lines".getBytes(StandardCharsets.UTF_8));
        // as DiagnosticsUploader asks: in the login's session
        GetOSSAuthorizeParameter parameter = new GetOSSAuthorizeParameter();
        parameter.SessionID = login().Result.SessionID;
        parameter.AccessType = "1";
        parameter.LocalFilePath = log.getPath();
        parameter.OSSFilePath = "applog/SN0001/diag.log";
        String url = new NetPadCloudAuthService(profile.getCloudPadServiceUri()).uploadFileToOss(parameter);
        assertNotNull(url);
        assertArrayEquals("log lines".getBytes(StandardCharsets.UTF_8), cloud.uploaded("applog/SN0001/diag.log"));
    }
}
