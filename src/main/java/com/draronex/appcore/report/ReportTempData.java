/*
 * Holds the mutable data of one report session: client and vehicle identity, position, TPMS
 * results, and per-module ECU info, trouble codes, freeze frames and data streams. ReportRecorder
 * fills it through mergeReportData, serializes it with fastjson into the stored report, and
 * empties it in clearData. The helper checks carry @JSONField(serialize = false, deserialize =
 * false) so that they stay out of the JSON. Every nested type also implements Serializable.
 */
package com.draronex.appcore.report;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.diagnosis.message.AutoScanModule;
import com.draronex.dcloud.models.DiagnosticReport;

import java.io.Serializable;
import java.util.List;

/**
 * 上报/巡检报告临时数据
 */
public class ReportTempData implements Serializable {
	/**
	 * One data stream reading; every value, including min, max and unit, is kept as text.
	 */
	public static class ReportDataStreamItem implements Serializable {
		public String name;
		public String text;
		public String min;
		public String max;
		public String unit;
	}

	/**
	 * Readings captured for one trouble code; clearData empties its dataStreams along with the
	 * module's lists.
	 */
	public static class FreezeItem implements Serializable {
		public String dtcCode;
		public List<ReportDataStreamItem> dataStreams;
	}

	/**
	 * Per-module results; moduleName is the merge key in ReportRecorder.mergeReportData, and each
	 * list is replaced whole there, never concatenated.
	 */
	public static class ReportVehicleModule implements Serializable {
		public String moduleName;
		public List<DiagnosticReport.NameValuePair> ecuInfos;
		public List<DiagnosticReport.VehicleTroubleCode> troubleCodes;
		public List<FreezeItem> freezeItems;
		public List<ReportDataStreamItem> dataStreams;

		/**
		 * True if any of the module's lists is non-empty; data streams count only when
		 * includeDataStreams is true, so a module holding only streams is valid with true and
		 * invalid with false. Null and empty lists are treated alike.
		 */
		@JSONField(serialize = false, deserialize = false)
		public boolean isModuleDataValid(boolean includeDataStreams) {
			if (includeDataStreams) {
				return (dataStreams != null && dataStreams.size() > 0)
						|| (ecuInfos != null && ecuInfos.size() > 0)
						|| (troubleCodes != null && troubleCodes.size() > 0)
						|| (freezeItems != null && freezeItems.size() > 0);
			} else {
				return (ecuInfos != null && ecuInfos.size() > 0)
						|| (troubleCodes != null && troubleCodes.size() > 0)
						|| (freezeItems != null && freezeItems.size() > 0);
			}
		}

		/**
		 * Null and empty names are treated alike through TextUtils.isEmpty.
		 */
		@JSONField(serialize = false, deserialize = false)
		public boolean isModuleNameEmpty() {
			return TextUtils.isEmpty(moduleName);
		}
	}

	/**
	 * One tire's sensor reading, with every field kept as text.
	 */
	public static class TpmsSensor implements Serializable {
		public String tirePos;
		public String pressure;
		public String temp;
		public String batteryInfo;
		public String activeId;
		public String obdId;
	}

	/**
	 * TPMS result kept as a whole; any later non-null report replaces it during a merge.
	 */
	public static class TpmsReport implements Serializable {
		public String TPMSSensorSN;
		public String TPMSSensorParNum;
		public String TPMSSensorPrintNum;
		public TpmsSensor[] tpmsSensors;
	}

	private DiagnosticReport.ClientInfo clientInfo;
	private String reportName;
	private String vehicleModel;
	private String vehicleYear;
	private String vehicleNumber;
	private String vehicleName;
	private String vin;
	/**
	 * Null means unknown; mergeReportData keeps the first non-null mileage of a session.
	 */
	private Float mileage;
	private int unit;
	/**
	 * A merge overwrites it with any non-empty incoming path, and stop may then replace it with
	 * the recorder's path.
	 */
	private String diagPath;
	private int reportType;

	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}
	/**
	 * Replaced by the recorder's position in stop before serializing.
	 */
	private DiagnosticReport.Location position;
	/**
	 * Not touched by mergeReportData, so scan modules stay only on the object that set them.
	 */
	private AutoScanModule[] scanModules;
	/**
	 * Replaced during a merge only by a non-empty incoming value.
	 */
	private String TPMSRunParameter;
	
	public String getTPMSRunParameter() {
		return TPMSRunParameter;
	}

	public void setTPMSRunParameter(String tPMSRunParameter) {
		TPMSRunParameter = tPMSRunParameter;
	}

	private TpmsReport tpmsReport;

	/**
	 * May be the same list object as a merged caller's list, since the first merge adopts it;
	 * clearData empties it in place.
	 */
	private List<ReportVehicleModule> vehicleModules;

	public DiagnosticReport.ClientInfo getClientInfo() {
		return clientInfo;
	}

	public void setClientInfo(DiagnosticReport.ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getVehicleModel() {
		return vehicleModel;
	}

	public void setVehicleModel(String vehicleModel) {
		this.vehicleModel = vehicleModel;
	}

	public String getVehicleYear() {
		return vehicleYear;
	}

	public void setVehicleYear(String vehicleYear) {
		this.vehicleYear = vehicleYear;
	}

	public String getVehicleNumber() {
		return vehicleNumber;
	}

	public void setVehicleNumber(String vehicleNumber) {
		this.vehicleNumber = vehicleNumber;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	public void setVehicleName(String vehicleName) {
		this.vehicleName = vehicleName;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public Float getMileage() {
		return mileage;
	}

	public void setMileage(Float mileage) {
		this.mileage = mileage;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public String getDiagPath() {
		return diagPath;
	}

	public void setDiagPath(String diagPath) {
		this.diagPath = diagPath;
	}

	public DiagnosticReport.Location getPosition() {
		return position;
	}

	public void setPosition(DiagnosticReport.Location position) {
		this.position = position;
	}

	public AutoScanModule[] getScanModules() {
		return scanModules;
	}

	public void setScanModules(AutoScanModule[] scanModules) {
		this.scanModules = scanModules;
	}

	public TpmsReport getTpmsReport() {
		return tpmsReport;
	}

	public void setTpmsReport(TpmsReport tpmsReport) {
		this.tpmsReport = tpmsReport;
	}

	public List<ReportVehicleModule> getVehicleModules() {
		return vehicleModules;
	}

	public void setVehicleModules(List<ReportVehicleModule> vehicleModules) {
		this.vehicleModules = vehicleModules;
	}

	/**
	 * Gate used by stop: a report with no module entries is discarded, but the modules' contents
	 * are not checked, so modules with no data still count.
	 */
	@JSONField(serialize = false, deserialize = false)
	public boolean isReportDataReady() {
		return vehicleModules != null && vehicleModules.size() > 0;
	}
}
