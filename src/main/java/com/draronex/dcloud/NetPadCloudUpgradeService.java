package com.draronex.dcloud;

import com.draronex.dcloud.base.SecureCloudClient;
import com.draronex.dcloud.models.GetLatestProductPdfParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.parameter.ReportDownloadLogsParameter;
import com.draronex.dcloud.parameter.ReportSwitchCDNActionParameter;

public final class NetPadCloudUpgradeService extends SecureCloudClient {

    public final OperatingResult getUpdateList(String str) {
        return invoke("GetUpdateListExV2", str, new NetPadCloudUpgradeService$2(this), 0, 0);
    }

    public final OperatingResult getHelpManual(GetLatestProductPdfParameter getLatestProductPdfParameter) {
        return invoke("GetHelpManual", getLatestProductPdfParameter, new NetPadCloudUpgradeService$9(this), 0, 0);
    }

    public final OperatingResult getPartialPackage(String str) {
        return invoke("GetPartialPackage", str, new NetPadCloudUpgradeService$5(this), 0, 0);
    }

    public final OperatingResult reportDownloadRecords(ReportDownloadLogsParameter reportDownloadLogsParameter) {
        return invoke("ReportDownloadRecords", reportDownloadLogsParameter, new NetPadCloudUpgradeService$3(this), 0, 0);
    }

    public final OperatingResult reportSwitchAction(ReportSwitchCDNActionParameter reportSwitchCDNActionParameter) {
        return invoke("ReportSwitchAction", reportSwitchCDNActionParameter, new NetPadCloudUpgradeService$11(this), 0, 0);
    }

    public final OperatingResult savePackageUpgradeRecord(String str) {
        return invoke("SavePackageUpgradeRecord", str, new NetPadCloudUpgradeService$6(this), 0, 0);
    }

    public NetPadCloudUpgradeService(String serviceUrl) {
        super(serviceUrl);
    }
}
