package com.draronex.dcloud;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.SecureCloudClient;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.ActivateSubscriptionServiceParameter;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasQueryStateParameter;
import com.draronex.dcloud.models.AdvanceQueueAlgServiceParameter;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceParameter;
import com.draronex.dcloud.models.EmailCheckParmeter;
import com.draronex.dcloud.models.EmulateServiceParameter;
import com.draronex.dcloud.models.FeedBackParameter;
import com.draronex.dcloud.models.GetAuthFileParameter;
import com.draronex.dcloud.models.GetEmulateStateServiceParameter;
import com.draronex.dcloud.models.GetVPINServiceParameter;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.PayServiceParameter;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.RegisterParameter;
import com.draronex.dcloud.models.ReportDiagnoseRecordServiceParameter;
import com.draronex.dcloud.models.ReportLocationServiceParameter;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.SendCheckCodeParameter;
import com.draronex.dcloud.models.StringServiceParameter;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.TranslateParameter;
import com.draronex.dcloud.models.ValidateContactWayParameter;
import com.draronex.dcloud.parameter.GetOSSAuthorizeParameter;
import com.draronex.dcloud.parameter.UsedChannelBizParameter;
import com.draronex.dcloud.result.GetOSSAuthorizeResult;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.download2.OkHttpUtil;
import app.download2.TimeoutOption;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Cloud authentication and diagnostic synchronization service.
 */
public class NetPadCloudAuthService extends SecureCloudClient {
    private static final String TAG = "NetPadCloudAuthService";
    private static final String OSS_URL_MARKER = "?";

    public NetPadCloudAuthService(String baseUrl) {
        super(baseUrl);
    }

    public final OperatingResult addCustomerFeedback(FeedBackParameter feedBackParameter) {
        return invoke("AddCustomerFeedback", feedBackParameter, new NetPadCloudAuthService$27(this), 0, 0);
    }

    public final OperatingResult getAuthFile(GetAuthFileParameter getAuthFileParameter) {
        return invoke("GetAuthFile", getAuthFileParameter, new NetPadCloudAuthService$22(this), 0, 0);
    }

    public final OperatingResult getDaidaLibUrl(PadCloudWebServiceParameter getDaidaLibUrlInput) {
        return invoke("GetDaidaLibUrl", getDaidaLibUrlInput, new NetPadCloudAuthService$15(this), 0, 0);
    }

    public final OperatingResult getEmulateState(GetEmulateStateServiceParameter getEmulateStateServiceParameter) {
        return invoke("GetEmulateState", getEmulateStateServiceParameter, new NetPadCloudAuthService$4(this), 0, 0);
    }

    public final OperatingResult getPinQrcode(PayServiceParameter.GetPinQrcodeParameter getPinQrcodeParameter) {
        return invoke("GetPinQrcode", getPinQrcodeParameter, new NetPadCloudAuthService$9(this), 0, 0);
    }

    public final OperatingResult getTradeStateByQrcode(StringServiceParameter getTradeStateByQrcodeParameter) {
        return invoke("GetTradeStateByQrcode", getTradeStateByQrcodeParameter, new NetPadCloudAuthService$10(this), 0, 0);
    }

    public final OperatingResult getTransResults(TranslateParameter getTransResultsParameter) {
        return invoke("GetTransResults", getTransResultsParameter, new NetPadCloudAuthService$29(this), 0, 0);
    }

    public final OperatingResult getVpin(GetVPINServiceParameter getVpinInput) {
        return invoke("GetVPIN", getVpinInput, new NetPadCloudAuthService$2(this), 0, 0);
    }

    public final OperatingResult getVwPin(AdvanceQueueAlgServiceParameter.VWPinParameter getVwPinParameter) {
        return invoke("GetVWPin", getVwPinParameter, new NetPadCloudAuthService$5(this), 0, 0);
    }

    public final OperatingResult getVwPinOrder(AdvanceQueueAlgServiceParameter.VWPinStateParameter getVwPinStateParameter) {
        return invoke("GetVWPinOrder", getVwPinStateParameter, new NetPadCloudAuthService$7(this), 0, 0);
    }

    public final OperatingResult getVwPinState(AdvanceQueueAlgServiceParameter.VWPinStateParameter getVwPinState) {
        return invoke("GetVWPinState", getVwPinState, new NetPadCloudAuthService$6(this), 0, 0);
    }

    public final OperatingResult login(LoginServiceParameter loginServiceParameter) {
        return invoke("Login", loginServiceParameter, new NetPadCloudAuthService$1(this), 0, 0);
    }

    public final OperatingResult getBindPart(AdasQueryStateParameter adasQueryStateParameter) {
        return invoke("GetBindPart", adasQueryStateParameter, new NetPadCloudAuthService$24(this), 0, 0);
    }

    public final OperatingResult callService(CallServiceParameter callServiceInput) {
        return callServiceWithRef(callServiceInput, new NetPadCloudAuthService$26(this));
    }

    public final OperatingResult callServiceWithRef(CallServiceParameter callServiceInput, TypeReference typeRef) {
        if (TextUtils.isEmpty(callServiceInput.ContentType)) {
            callServiceInput.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        }
        return invoke("CallService", callServiceInput, typeRef, 10000, 10000);
    }

    public final OperatingResult queryPinPrice(PayServiceParameter.QueryPinPriceParameter priceInput) {
        return invoke("QueryPinPrice", priceInput, new NetPadCloudAuthService$8(this), 0, 0);
    }

    public final OperatingResult sendEmailCheckCode(EmailCheckParmeter emailCheckParmeter) {
        return invoke("SendEmailCheckCode", emailCheckParmeter, new NetPadCloudAuthService$18(this), 0, 0);
    }

    public final OperatingResult sendPhoneCheckCode(PhoneCheckCodeParameter phoneCheckCodeParameter) {
        return invoke("SendPhoneCheckCode", phoneCheckCodeParameter, new NetPadCloudAuthService$17(this), 0, 0);
    }

    public final OperatingResult validateContactWay(ValidateContactWayParameter validateContactWayParameter) {
        return invoke("ValidateContactWay", validateContactWayParameter, new NetPadCloudAuthService$19(this), 0, 0);
    }

    public final OperatingResult activateNewAnyscan(RegisterParameter registerParameter) {
        return invoke("ActivateNewAnyscan", registerParameter, new NetPadCloudAuthService$38(this), 0, 0);
    }

    public final OperatingResult ackChangeUsedCountry(String str, String str2) {
        UsedChannelBizParameter parameter = new UsedChannelBizParameter(str2);
        return invokeEncrypted(R.StringHelper.concat(str, "/ps90svc/AuthService.asmx/AckChangeUsedCountry"),
                parameter, new NetPadCloudAuthService$36(this), 0, 0);
    }

    public final OperatingResult changeUsedCountry(String baseUrl, String countryCode) {
        return invokeEncrypted(R.StringHelper.concat(baseUrl, "/ps90svc/AuthService.asmx/ChangeUsedCountry"),
                new UsedChannelBizParameter(countryCode),
                new NetPadCloudAuthService$35(this), 0, 0);
    }

    public final OperatingResult checkUsedCountry() {
        return invoke("CheckUsedCountry", new UsedChannelBizParameter(),
                new NetPadCloudAuthService$34(this), 0, 0);
    }

    public final OperatingResult saveDeviceExtend(String param) {
        return invoke("SaveDeviceExtend", param, new NetPadCloudAuthService$28(this), 0, 0);
    }

    public final OperatingResult uploadDiagnosisLog(CallServiceParameter input) {
        input.ServiceName = "draronex.net.diagnosis_data";
        input.Invoke = "/applog/upload";
        input.ContentType = "application/json";
        return invoke("CallService", input, new NetPadCloudAuthService$33(this), 0, 0);
    }

    public final OperatingResult sendCheckCode(SendCheckCodeParameter sendCheckCodeParameter) {
        return invoke("SendCheckCode", sendCheckCodeParameter, new NetPadCloudAuthService$37(this), 0, 0);
    }

    public final OperatingResult activateCard(ActivateSubscriptionServiceParameter parameter) {
        return invoke("ActivateCard", parameter, new NetPadCloudAuthService$31(this), 0, 0);
    }

    public final OperatingResult activateAccount(ActivateParameter activateParameter) {
        return invoke("ActivateAccount", activateParameter, new NetPadCloudAuthService$13(this), 0, 0);
    }

    public final OperatingResult beginTrade(PayServiceParameter.BeginTradeParameter beginTradeParameter) {
        return invoke("BeginTrade", beginTradeParameter, new NetPadCloudAuthService$11(this), 0, 0);
    }

    public final OperatingResult bindPart(AdasActivateParameter adasActivateParameter) {
        return invoke("BindPart", adasActivateParameter, new NetPadCloudAuthService$23(this), 0, 0);
    }

    public final OperatingResult checkVersion(CheckAppVersionServiceParameter checkAppVersionServiceParameter) {
        return invoke("CheckVersion", checkAppVersionServiceParameter, new NetPadCloudAuthService$16(this), 0, 0);
    }

    public final OperatingResult emulate(EmulateServiceParameter emulateServiceParameter) {
        return invoke("Emulate", emulateServiceParameter, new NetPadCloudAuthService$3(this), 0, 0);
    }

    public final OperatingResult endTrade(PayServiceParameter.EndTradeParameter endTradeParameter) {
        return invoke("EndTrade", endTradeParameter, new NetPadCloudAuthService$12(this), 0, 0);
    }

    public final OperatingResult reportDiagnoseRecord(ReportDiagnoseRecordServiceParameter reportDiagnoseRecordInput) {
        return invoke("ReportDiagnoseRecord", reportDiagnoseRecordInput, new NetPadCloudAuthService$21(this), 0, 0);
    }

    public final OperatingResult reportLocation(ReportLocationServiceParameter reportLocationServiceParameter) {
        return invoke("ReportLocation", reportLocationServiceParameter, new NetPadCloudAuthService$20(this), 0, 0);
    }

    public final OperatingResult reportVin(ReportVINServiceParameter reportVINInput) {
        return invoke("ReportVIN", reportVINInput, new NetPadCloudAuthService$14(this), 0, 0);
    }

    public final OperatingResult thirdActivateAccount(ThirdActivateAccountParameter parameter) {
        return invoke("ThirdActivateAccount", parameter, new NetPadCloudAuthService$25(this), 0, 0);
    }

    public final String uploadFileToOss(GetOSSAuthorizeParameter input) {
        if (TextUtils.isEmpty(input.OSSFilePath) || TextUtils.isEmpty(input.LocalFilePath)) {
            Log.i(TAG, "BKP file entry fail. (Parameter is empty)");
            return null;
        }
        File file = new File(input.LocalFilePath);
        if (!file.exists()) {
            Log.i(TAG, "BKP file entry fail. (File is not exist)");
            return null;
        }
        OperatingResult ossOut = invoke("GetUploadPresignedUrl", input,
                new NetPadCloudAuthService$32(this), 0, 0);
        if (ossOut == null) {
            Log.i(TAG, "BKP file entry fail. (Authorize empty)");
            return null;
        }
        if (!ossOut.isSuccess() || ossOut.Result == null) {
            Log.i(TAG, "BKP file entry fail. Authorize error: " + ossOut.ErrorCode);
            return null;
        }
        // One shared client per timeout type, created on first use.
        TimeoutOption timeoutOption = TimeoutOption.T120;
        OkHttpUtil httpUtil = new OkHttpUtil();
        httpUtil.timeoutOption = timeoutOption;
        HashMap clients = OkHttpUtil.clients;
        if (clients.get(timeoutOption.type) == null) {
            long timeout = timeoutOption.timeout;
            clients.put(timeoutOption.type, OkHttpUtil.createClient(timeout, timeout, timeout, false, true));
        }
        GetOSSAuthorizeResult authorizeResult = (GetOSSAuthorizeResult) ossOut.Result;
        httpUtil.url = authorizeResult.Url;
        Map<String, String> headers = authorizeResult.getHeaders();
        if (headers != null) {
            if (httpUtil.headers == null) {
                httpUtil.headers = new LinkedHashMap<>(16);
            }
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpUtil.headers.put(entry.getKey(), entry.getValue());
            }
        }
        // PUT the file to the presigned URL with the returned headers.
        Request.Builder builder = httpUtil.requestBuilder = new Request.Builder().url(httpUtil.url).put(RequestBody.create(file, null));
        LinkedHashMap requestHeaders = httpUtil.headers;
        if (requestHeaders != null) {
            try {
                for (Map.Entry entry : (Set<Map.Entry>) requestHeaders.entrySet()) {
                    if (entry != null && entry.getValue() != null) {
                        builder.addHeader((String) entry.getKey(), (String) entry.getValue());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean result;
        try {
            Response response = ((OkHttpClient) OkHttpUtil.clients.get(httpUtil.timeoutOption.type)).newCall(httpUtil.requestBuilder.build()).execute();
            if (!response.isSuccessful()) {
                Log.i("OkHttpUtil", "OSS file upload error, Code: " + response.code());
            }
            result = response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        if (!result) {
            return null;
        }
        String url = ((GetOSSAuthorizeResult) ossOut.Result).Url;
        String result2 = url;
        if (url.indexOf(OSS_URL_MARKER) != -1) {
            result2 = url.substring(0, url.indexOf(OSS_URL_MARKER));
        }
        Log.i(TAG, "BKP file entry success => " + result2);
        return result2;
    }
}
