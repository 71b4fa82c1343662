/*
 * Records one diagnostic report session: start resets state and opens temp data, mergeReportData
 * folds scan results into it while running, and stop serializes the temp data to JSON, compresses
 * it, stores it through the uploader and clears memory. start, stop and mergeReportData are
 * synchronized on the instance, so merges are serialized with the session boundaries and ignored
 * outside them. buildModel and saveAndUpload fill the model in the same way; buildModel compresses
 * the caller's data and returns the model unsaved, while saveAndUpload stores given content and
 * returns its GUID.
 */
package com.draronex.appcore.report;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.DiagnosticReportModel;
import app.util.DeviceUtils;
import com.draronex.dcloud.models.DiagnosticReport;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 上报流程记录接口
 */
public final class ReportRecorder {
	public String packageName;
	public String packId;
	public String packVer;
	public String appVer;
	public String uiVer;
	public String category;
	public String traceFile;

	/**
	 * Current session's temp data; created by start and nulled by clearData once it holds a module
	 * list, so it can be null between sessions.
	 */
	public ReportTempData reportData;
	/**
	 * Millisecond timestamp taken in start; stop and buildModel subtract it from the current time
	 * to get the duration.
	 */
	public long startTime;
	/**
	 * GUID of the last report saved by stop; null after a failed save, a discarded report or a new
	 * start.
	 */
	public String lastReportGuid;
	/**
	 * Session flag read by mergeReportData and flipped by start and stop; it is not created here
	 * and must be set before any of them run.
	 */
	public AtomicBoolean running;
	/**
	 * Store used by saveAndUpload; while it is null every save returns null.
	 */
	public ReportDao uploader;
	public String model;
	public Long vehSysId;
	/**
	 * Report path; when set before stop it overrides the temp data's path, otherwise stop copies
	 * the temp data's path here.
	 */
	public String diagPath;
	/**
	 * Copied onto the temp data by stop just before serializing, replacing any position merged in.
	 */
	public DiagnosticReport.Location position;
	
	/**
	 * 合并扫描模块数据
	 * 
	 * @param reportData
	 */
	public final synchronized void mergeReportData(ReportTempData reportData) {
		// Outside a session the incoming data is dropped, not kept for the next one.
		if (!this.running.get()) {// 注意：只有在扫描过程中的，才合并数据
			return;
		}

		// Path, vehicle name and VIN are overwritten only by non-empty incoming values, so an
		// empty later scan never blanks an earlier value.
		if (!TextUtils.isEmpty(reportData.getDiagPath()) && !reportData.getDiagPath().equals(this.reportData.getDiagPath())) {
			this.reportData.setDiagPath(reportData.getDiagPath());
		}

		if (!TextUtils.isEmpty(reportData.getVehicleName())) {
			if (!reportData.getVehicleName().equals(this.reportData.getVehicleName())) {
				this.reportData.setVehicleName(reportData.getVehicleName());
			}
		}

		if (!TextUtils.isEmpty(reportData.getVin())) {
			if (!reportData.getVin().equals(this.reportData.getVin())) {
				this.reportData.setVin(reportData.getVin());
			}
		}

		// Mileage keeps the first non-null value: existing 12000 with incoming 12500 stays 12000.
		if (reportData.getMileage() != null && this.reportData.getMileage() == null) {
			this.reportData.setMileage(reportData.getMileage());
		}

		// Position, model, year and TPMS data take the latest non-null incoming value.
		if (reportData.getPosition() != null) {
			this.reportData.setPosition(reportData.getPosition());
		}

		if (reportData.getVehicleModel() != null) {
			this.reportData.setVehicleModel(reportData.getVehicleModel());
		}

		if (reportData.getVehicleYear() != null) {
			this.reportData.setVehicleYear(reportData.getVehicleYear());
		}

		if (reportData.getTpmsReport() != null) {// 合并胎压数据
			this.reportData.setTpmsReport(reportData.getTpmsReport());
		}
		
		if (!TextUtils.isEmpty(reportData.getTPMSRunParameter())) {
			this.reportData.setTPMSRunParameter(reportData.getTPMSRunParameter());
		}

		// With no modules yet, the incoming list itself is adopted, not copied, so later merges
		// and clearData mutate that same list; returning early is fine because every scalar field
		// is already merged above.
		if (this.reportData.getVehicleModules() == null
				|| this.reportData.getVehicleModules().size() == 0) {
			this.reportData.setVehicleModules(reportData.getVehicleModules());
			return;
		}

		if (reportData.getVehicleModules() != null
				&& reportData.getVehicleModules().size() > 0) {
			// Modules are matched by moduleName against the first equal entry and unmatched ones
			// are appended, so a second same-named module in one batch merges into the first.
			// Example: existing [A] with incoming [A', B] gives [A merged with A', B].
			for (ReportTempData.ReportVehicleModule newData : reportData.getVehicleModules()) {// 遍历新模块
				// For each of the four lists below, the result is the incoming list if non-empty,
				// else the old one if non-empty, else the incoming value, which may be null: old
				// [x] with new [] keeps [x]; old [] with new null becomes null.
				ReportTempData.ReportVehicleModule dataToRemove = null;// 准备置换已存在旧版本的模块名
				boolean finded = false;// 是否找到了要需要置换数据的已存在旧版本的模块
				for (ReportTempData.ReportVehicleModule tempOldData : this.reportData.getVehicleModules()) {// 遍历旧模块
					if (tempOldData.moduleName
							.equals(newData.moduleName)) {// 如果找到了相同的模块
						dataToRemove = tempOldData;// 引用此模块
						finded = true;
						break;// 结束旧版本数据检索
					}
				}

				if (!finded) {// 如果没有找到
					this.reportData.getVehicleModules().add(newData);// 添加新模块的数据
					continue;// 不进行残载数据的合并过程
				}

				// 如果找到了，则需要合并数据

				// ---------------------开始合并残载数据---------------------

				// 无“冻结帧”或新数据“冻结帧”有数据，则合并，新数据优先
				if (dataToRemove.freezeItems == null
						|| dataToRemove.freezeItems.size() == 0) {
					dataToRemove.freezeItems = newData.freezeItems;
				} else if (newData.freezeItems != null
						&& newData.freezeItems.size() > 0) {
					// 旧数据“冻结帧”有数据且新数据“冻结帧”有数据，则合并，新数据优先
					dataToRemove.freezeItems = newData.freezeItems;
				}

				// 无“数据流”或新数据“数据流”有数据，则合并，新数据优先
				if (dataToRemove.dataStreams == null
						|| dataToRemove.dataStreams.size() == 0) {
					dataToRemove.dataStreams = newData.dataStreams;
				} else if (newData.dataStreams != null
						&& newData.dataStreams.size() > 0) {
					// 旧数据“数据流”有数据且新数据“数据流”有数据，则合并，新数据优先
					dataToRemove.dataStreams = newData.dataStreams;
				}

				// 无“故障码”或新数据“故障码”有数据，则合并，新数据优先
				if (dataToRemove.troubleCodes == null
						|| dataToRemove.troubleCodes.size() == 0) {
					dataToRemove.troubleCodes = newData.troubleCodes;
				} else if (newData.troubleCodes != null
						&& newData.troubleCodes.size() > 0) {
					// 旧数据“故障码”有数据且新数据“故障码”有数据，则合并，新数据优先
					dataToRemove.troubleCodes = newData.troubleCodes;
				}

				// 无“关键词”或新数据“关键词”有数据，则合并，新数据优先
				if (dataToRemove.ecuInfos == null
						|| dataToRemove.ecuInfos.size() == 0) {
					dataToRemove.ecuInfos = newData.ecuInfos;
				} else if (newData.ecuInfos != null
						&& newData.ecuInfos.size() > 0) {
					// 旧数据“关键词”有数据且新数据“关键词”有数据，则合并，新数据优先
					dataToRemove.ecuInfos = newData.ecuInfos;
				}
				// ---------------------结束合并残载数据---------------------
			}
		}
	}

	/**
	 * 创建上报报告实体
	 * 
	 * @param reportData
	 */
	public final DiagnosticReportModel buildModel(ReportTempData reportData) {
		// Duration runs from start to now and is cast to int milliseconds, which wraps above
		// Integer.MAX_VALUE, about 24.8 days.
		long duration = System.currentTimeMillis() - this.startTime;

		// The argument, not the session data, is what gets serialized; it only borrows the
		// session's client info, while vehicle and cust_name still come from the session data, so
		// this needs a started session.
		reportData.setClientInfo(this.reportData.getClientInfo());

		byte[] bytes = DeviceUtils.gzipCompress(JSON.toJSONString(reportData));// 原始报告压缩

		DiagnosticReportModel reportModel = new DiagnosticReportModel();
		// Each model gets a fresh random GUID and starts with all sync flags false; nothing is
		// stored here.
		reportModel.rep_guid = (UUID.randomUUID().toString());
		reportModel.state = "NORMAL";
		reportModel.synced = (false);// 标识为未上传
		reportModel.sawn = (false);
		reportModel.thirdsynced = (false);
		reportModel.content = (bytes);
		reportModel.duration = ((int) duration);
		reportModel.time = (new Date());

		reportModel.packagename = this.packageName;
		reportModel.vehicle = (this.reportData.getVehicleName());
		reportModel.category = (this.category);
		reportModel.trace_file = (this.traceFile);
		reportModel.pack_id = (this.packId);
		reportModel.pack_ver = (this.packVer);
		reportModel.app_ver = (this.appVer);
		reportModel.ui_ver = (this.uiVer);
		reportModel.model = (this.model);
		reportModel.vehSysId = this.vehSysId;
		reportModel.diag_path = this.diagPath;

		reportModel.cust_name = (this.reportData.getReportName());

		return reportModel;
	}

	/**
	 * Fills the model in the same way as buildModel but with caller-supplied content, which may be
	 * null.
	 */
	public final String saveAndUpload(long duration, byte[] content) {
		DiagnosticReportModel reportModel = new DiagnosticReportModel();
		reportModel.rep_guid = ((UUID.randomUUID()).toString());
		reportModel.state = "NORMAL";
		reportModel.synced = (false);// 标识为未上传
		reportModel.sawn = (false);
		reportModel.thirdsynced = (false);
		reportModel.content = (content);
		reportModel.duration = ((int) duration);
		reportModel.time = (new Date());

		reportModel.packagename = (this.packageName);
		reportModel.vehicle = (this.reportData.getVehicleName());
		reportModel.category = (this.category);
		reportModel.trace_file = (this.traceFile);
		reportModel.pack_id = (this.packId);
		reportModel.pack_ver = (this.packVer);
		reportModel.app_ver = (this.appVer);
		reportModel.ui_ver = (this.uiVer);
		reportModel.model = this.model;
		reportModel.vehSysId = this.vehSysId;
		reportModel.diag_path = this.diagPath;

		reportModel.cust_name = this.reportData.getReportName();

		try {
			// Returns the GUID only when insertReport reports success; a missing uploader, a false
			// result or any exception all yield null, and exceptions are only printed.
			if (this.uploader != null) {
				boolean saved = this.uploader.insertReport(reportModel);// 保存报告
				if (saved) {
					return reportModel.rep_guid;// 返回GUID
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 清除已保存的报告
	 */
	public final void clearData() {// 清空类型成员对象
		// Each module's lists are emptied before being dropped; since mergeReportData may have
		// adopted lists from merged data, those caller-held lists are emptied too. If reportData
		// exists but has no module list, nothing here is reset, including reportData itself.
		if (this.reportData != null && this.reportData.getVehicleModules() != null) {
			for (ReportTempData.ReportVehicleModule data : this.reportData.getVehicleModules()) {
				if (data.dataStreams != null) {
					data.dataStreams.clear();
					data.dataStreams = null;
				}
				if (data.ecuInfos != null) {
					data.ecuInfos.clear();
					data.ecuInfos = null;
				}
				if (data.troubleCodes != null) {
					data.troubleCodes.clear();
					data.troubleCodes = null;
				}
				if (data.freezeItems != null) {
					for (ReportTempData.FreezeItem freezeItem : data.freezeItems) {
						if (freezeItem.dataStreams != null) {
							freezeItem.dataStreams.clear();
						}
					}

					data.freezeItems.clear();
					data.freezeItems = null;
				}
			}

			this.reportData.getVehicleModules().clear();
			this.reportData.setPosition(null);
			this.position = null;
			// Nulling reportData makes the next start build a fresh ReportTempData.
			this.reportData = null;
			this.vehSysId = null;
			this.diagPath = null;// 重置当前报告采用的报告路径
		}
	}

	/**
	 * 准备数据，开始录制
	 * 
	 * @param clientInfo
	 *            客户端信息
	 */
	public final synchronized void start(DiagnosticReport.ClientInfo clientInfo) {
		// A second start during a session is ignored, keeping the first start time and data.
		if (this.running.get()) {// 正在录制
			return;
		}

		this.lastReportGuid = null;// 重置上次生成的报告guid

		// 初始化之前，先清理临时的报告数据和关键路径
		clearData();

		// clearData leaves reportData in place when it has no module list, so it is reused then;
		// either way the client info is replaced.
		if (this.reportData == null) {
			this.reportData = new ReportTempData();
		}
		this.reportData.setClientInfo(clientInfo);
		this.running.set(true);

		this.startTime = System.currentTimeMillis();
	}

	/**
	 * 停止录制<br>
	 * 保存报告并清空内存中的已记录数据
	 */
	public final synchronized String stop() {
		// Stopping an idle recorder returns null and leaves lastReportGuid unchanged.
		if (!this.running.get()) {
			return null;
		}

		// The flag is cleared first, so every path below ends the session, including the early
		// returns.
		this.running.set(false);

		long duration = System.currentTimeMillis() - this.startTime;
		
    	// For this packId the report is saved with null content and no readiness check; otherwise
    	// a missing or module-less report is discarded without saving.
    	if ("LXH_VINSCAN".equals(this.packId)) {
    		String id = this.saveAndUpload(duration, null);// 不带报告内容直接保存
        	this.lastReportGuid = id;
        	this.clearData();
        	return id;
    	} else if (this.reportData == null || !this.reportData.isReportDataReady()) {
    		this.clearData();
    		this.lastReportGuid = null;
        	return null;
    	}

		// The recorder's position overrides the merged one, even when it is null.
		this.reportData.setPosition(this.position);

		// A recorder path set before stop wins over the merged path; otherwise the merged path is
		// copied back to the recorder, and clearData then resets it.
		if (TextUtils.isEmpty(this.diagPath)) {
			this.diagPath = this.reportData.getDiagPath();
		} else {
			if (!this.diagPath.equals(this.reportData.getDiagPath())) {
				this.reportData.setDiagPath(this.diagPath);
			}
		}
		
		// Content is the fastjson text of the whole temp data, compressed through
		// DeviceUtils.gzipCompress; clearData runs only after saving because the model reads the
		// vehicle and report names from this data.
		byte[] bytes = DeviceUtils.gzipCompress(JSON.toJSONString(this.reportData));
		
		String id = this.saveAndUpload(duration, bytes);
    	this.lastReportGuid = id;
    	this.clearData();
    	return id;
	}
}
