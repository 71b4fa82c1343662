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
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.EmailCheckParmeter;
import com.draronex.dcloud.models.EmulateServiceParameter;
import com.draronex.dcloud.models.FeedBackParameter;
import com.draronex.dcloud.models.GetAuthFileParameter;
import com.draronex.dcloud.models.GetEmulateStateServiceParameter;
import com.draronex.dcloud.models.GetVPINServiceParameter;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.NetServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.PayServiceParameter;
import com.draronex.dcloud.models.PayServiceResult;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.RegisterParameter;
import com.draronex.dcloud.models.ReportDiagnoseRecordServiceParameter;
import com.draronex.dcloud.models.ReportLocationServiceParameter;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.SendCheckCodeParameter;
import com.draronex.dcloud.models.StringServiceParameter;
import com.draronex.dcloud.models.StringServiceResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.TranslateParameter;
import com.draronex.dcloud.models.TranslateResult;
import com.draronex.dcloud.models.ValidateContactWayParameter;
import com.draronex.dcloud.parameter.GetOSSAuthorizeParameter;
import com.draronex.dcloud.parameter.UsedChannelBizParameter;
import com.draronex.dcloud.result.CheckUsedChannelResult;
import com.draronex.dcloud.result.GetOSSAuthorizeResult;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import R.StringHelper;
import app.download2.HttpRequestBuilder;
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
        return invoke("AddCustomerFeedback", feedBackParameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult getAuthFile(GetAuthFileParameter getAuthFileParameter) {
        return invoke("GetAuthFile", getAuthFileParameter, new TypeReference<OperatingResult<StringServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult querySession(PadCloudWebServiceParameter querySessionInput) {
        return invoke("QuerySession", querySessionInput, new TypeReference<OperatingResult<StringServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult getDaidaLibUrl(PadCloudWebServiceParameter getDaidaLibUrlInput) {
        return invoke("GetDaidaLibUrl", getDaidaLibUrlInput, new TypeReference<OperatingResult<StringServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult getEmulateState(GetEmulateStateServiceParameter getEmulateStateServiceParameter) {
        return invoke("GetEmulateState", getEmulateStateServiceParameter, new TypeReference<OperatingResult<StringServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult getPinQrcode(PayServiceParameter.GetPinQrcodeParameter getPinQrcodeParameter) {
        return invoke("GetPinQrcode", getPinQrcodeParameter, new TypeReference<OperatingResult<PayServiceResult.GetPinQrcodeResult>>() {}, 0, 0);
    }

    public final OperatingResult getTradeStateByQrcode(StringServiceParameter getTradeStateByQrcodeParameter) {
        return invoke("GetTradeStateByQrcode", getTradeStateByQrcodeParameter, new TypeReference<OperatingResult<PayServiceResult.GetTradeStateByQrcodeResult>>() {}, 0, 0);
    }

    public final OperatingResult getTransResults(TranslateParameter getTransResultsParameter) {
        return invoke("GetTransResults", getTransResultsParameter, new TypeReference<OperatingResult<TranslateResult>>() {}, 0, 0);
    }

    public final OperatingResult getVpin(GetVPINServiceParameter getVpinInput) {
        return invoke("GetVPIN", getVpinInput, new TypeReference<OperatingResult<StringServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult getVwPin(AdvanceQueueAlgServiceParameter.VWPinParameter getVwPinParameter) {
        return invoke("GetVWPin", getVwPinParameter, new TypeReference<OperatingResult<StringServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult getVwPinOrder(AdvanceQueueAlgServiceParameter.VWPinStateParameter getVwPinStateParameter) {
        return invoke("GetVWPinOrder", getVwPinStateParameter, new TypeReference<OperatingResult<StringServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult getVwPinState(AdvanceQueueAlgServiceParameter.VWPinStateParameter getVwPinState) {
        return invoke("GetVWPinState", getVwPinState, new TypeReference<OperatingResult<StringServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult login(LoginServiceParameter loginServiceParameter) {
        return invoke("Login", loginServiceParameter, new TypeReference<OperatingResult<LoginServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult getBindPart(AdasQueryStateParameter adasQueryStateParameter) {
        return invoke("GetBindPart", adasQueryStateParameter, new TypeReference<OperatingResult<StringServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult callService(CallServiceParameter callServiceInput) {
        return callServiceWithRef(callServiceInput, new TypeReference<OperatingResult<AreaAllowInfoServiceResult>>() {});
    }

    public final OperatingResult callServiceWithRef(CallServiceParameter callServiceInput, TypeReference typeRef) {
        if (TextUtils.isEmpty(callServiceInput.ContentType)) {
            callServiceInput.ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        }
        return invoke("CallService", callServiceInput, typeRef, 10000, 10000);
    }

    /**
     * Same call with the reply data read as a string; the catcher hears of the outcome.
     */
    public final OperatingResult<String> callServiceWithRef(CallServiceParameter callServiceInput, INetServiceCatcher catcher) {
        OperatingResult<String> result = callServiceWithRef(callServiceInput, new TypeReference<OperatingResult<String>>() {});
        if (catcher != null) {
            if (result == null) {
                catcher.onError(new IOException("CallService " + callServiceInput.Invoke + " returned no result"));
            } else {
                NetServiceResult response = new NetServiceResult();
                response.code = result.ErrorCode;
                response.msg = result.Message;
                response.data = result.Result;
                catcher.onSuccess(response);
            }
        }
        return result;
    }

    public final OperatingResult queryPinPrice(PayServiceParameter.QueryPinPriceParameter priceInput) {
        return invoke("QueryPinPrice", priceInput, new TypeReference<OperatingResult<PayServiceResult.QueryPinPriceResult>>() {}, 0, 0);
    }

    public final OperatingResult sendEmailCheckCode(EmailCheckParmeter emailCheckParmeter) {
        return invoke("SendEmailCheckCode", emailCheckParmeter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult sendPhoneCheckCode(PhoneCheckCodeParameter phoneCheckCodeParameter) {
        return invoke("SendPhoneCheckCode", phoneCheckCodeParameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult validateContactWay(ValidateContactWayParameter validateContactWayParameter) {
        return invoke("ValidateContactWay", validateContactWayParameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult activateNewAnyscan(RegisterParameter registerParameter) {
        return invoke("ActivateNewAnyscan", registerParameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult ackChangeUsedCountry(String baseUrl, String countryCode) {
        UsedChannelBizParameter parameter = new UsedChannelBizParameter(countryCode);
        return invokeEncrypted(StringHelper.concat(baseUrl, "/ps90svc/AuthService.asmx/AckChangeUsedCountry"),
                parameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult changeUsedCountry(String baseUrl, String countryCode) {
        return invokeEncrypted(StringHelper.concat(baseUrl, "/ps90svc/AuthService.asmx/ChangeUsedCountry"),
                new UsedChannelBizParameter(countryCode),
                new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult checkUsedCountry() {
        return invoke("CheckUsedCountry", new UsedChannelBizParameter(),
                new TypeReference<OperatingResult<CheckUsedChannelResult>>() {}, 0, 0);
    }

    public final OperatingResult saveDeviceExtend(String param) {
        return invoke("SaveDeviceExtend", param, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult reportVersionInfo(String json) {
        return invoke("ReportVersionInfo", json, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult submitAppLogs(CallServiceParameter input) {
        input.ServiceName = "draronex.net.diagnosis_data";
        input.Invoke = "/applog/upload";
        input.ContentType = "application/json";
        return invoke("CallService", input, new TypeReference<OperatingResult<OperatingResult>>() {}, 0, 0);
    }

    public final OperatingResult sendCheckCode(SendCheckCodeParameter sendCheckCodeParameter) {
        return invoke("SendCheckCode", sendCheckCodeParameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult activateCard(ActivateSubscriptionServiceParameter parameter) {
        return invoke("ActivateCard", parameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult activateAccount(ActivateParameter activateParameter) {
        return invoke("ActivateAccount", activateParameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult beginTrade(PayServiceParameter.BeginTradeParameter beginTradeParameter) {
        return invoke("BeginTrade", beginTradeParameter, new TypeReference<OperatingResult<StringServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult bindPart(AdasActivateParameter adasActivateParameter) {
        return invoke("BindPart", adasActivateParameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult checkVersion(CheckAppVersionServiceParameter checkAppVersionServiceParameter) {
        return invoke("CheckVersion", checkAppVersionServiceParameter, new TypeReference<OperatingResult<CheckAppVersionServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult emulate(EmulateServiceParameter emulateServiceParameter) {
        return invoke("Emulate", emulateServiceParameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult endTrade(PayServiceParameter.EndTradeParameter endTradeParameter) {
        return invoke("EndTrade", endTradeParameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult reportDiagnoseRecord(ReportDiagnoseRecordServiceParameter reportDiagnoseRecordInput) {
        return invoke("ReportDiagnoseRecord", reportDiagnoseRecordInput, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult reportLocation(ReportLocationServiceParameter reportLocationServiceParameter) {
        return invoke("ReportLocation", reportLocationServiceParameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult reportVIN(ReportVINServiceParameter reportVINInput) {
        return invoke("ReportVIN", reportVINInput, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult thirdActivateAccount(ThirdActivateAccountParameter parameter) {
        return invoke("ThirdActivateAccount", parameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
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
                new TypeReference<OperatingResult<GetOSSAuthorizeResult>>() {}, 0, 0);
        if (ossOut == null) {
            Log.i(TAG, "BKP file entry fail. (Authorize empty)");
            return null;
        }
        if (!ossOut.isSuccess() || ossOut.Result == null) {
            Log.i(TAG, "BKP file entry fail. Authorize error: " + ossOut.ErrorCode);
            return null;
        }
        // One shared client per timeout type, created on first use.
        HttpRequestBuilder httpUtil = new HttpRequestBuilder(TimeoutOption.T120);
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
        try (Response response = ((OkHttpClient) HttpRequestBuilder.clientCache.get(httpUtil.requestType.type)).newCall(httpUtil.requestBuilder.build()).execute()) {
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
