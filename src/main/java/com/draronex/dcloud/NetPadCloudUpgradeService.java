package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.base.SecureCloudClient;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.GetLatestProductPdfParameter;
import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PartialUpdateResult;
import com.draronex.dcloud.models.ProductManualResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.dcloud.parameter.ReportDownloadLogsParameter;
import com.draronex.dcloud.parameter.ReportSwitchCDNActionParameter;

import java.util.List;

public final class NetPadCloudUpgradeService extends SecureCloudClient {

    public final OperatingResult getUpdateList(String str) {
        return invoke("GetUpdateListExV2", str, new TypeReference<OperatingResult<String>>() {}, 0, 0);
    }

    public final OperatingResult getUpdateListEx(GetUpdateListParameter getUpdateListParameter) {
        return invoke("GetUpdateListExV2", getUpdateListParameter, new TypeReference<OperatingResult<List<UpdateSoftWithSecurity>>>() {}, 0, 0);
    }

    public final OperatingResult getLatestProductPdf(GetLatestProductPdfParameter getLatestProductPdfParameter) {
        return invoke("GetHelpManual", getLatestProductPdfParameter, new TypeReference<OperatingResult<ProductManualResult>>() {}, 0, 0);
    }

    public final OperatingResult getPartialPackage(String str) {
        return invoke("GetPartialPackage", str, new TypeReference<OperatingResult<List<PartialUpdateResult>>>() {}, 0, 0);
    }

    public final OperatingResult reportDownloadRecords(ReportDownloadLogsParameter reportDownloadLogsParameter) {
        return invoke("ReportDownloadRecords", reportDownloadLogsParameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult reportSwitchAction(ReportSwitchCDNActionParameter reportSwitchCDNActionParameter) {
        return invoke("ReportSwitchAction", reportSwitchCDNActionParameter, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public final OperatingResult savePackageUpgradeRecord(String str) {
        return invoke("SavePackageUpgradeRecord", str, new TypeReference<OperatingResult<BooleanServiceResult>>() {}, 0, 0);
    }

    public NetPadCloudUpgradeService(String serviceUrl) {
        super(serviceUrl);
    }
}
