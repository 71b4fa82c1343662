/*
 * Writes session metadata into a shared ReportRecorder while holding the recorder's own monitor,
 * the same lock its synchronized methods take, so no write interleaves with a merge, start or
 * stop; recorder must be set first.
 */
package com.draronex.appcore.report;

/**
 * 上报命令流程记录接口
 */
public final class ReportInfoSetter {
	public ReportRecorder recorder;
	public String label;

	public final synchronized void setCategory(String value) {
		synchronized (recorder) {
			recorder.category = value;
		}
	}

	public final synchronized void setTraceFile(String value) {
		synchronized (recorder) {
			recorder.traceFile = value;
		}
	}

	public final synchronized void setPackInfo(String packId, String packVer,
			String packageName) {
		synchronized (recorder) {
			recorder.packId = packId;
			recorder.packVer = packVer;
			recorder.packageName = packageName;
		}
	}

	public final synchronized void setVehicleModel(String value) {
		synchronized (recorder) {
			// Skipped when the recorder has no temp data, as after clearData.
			if (recorder.reportData != null) {
				recorder.reportData.setVehicleModel(value);
			}
		}
	}

	public final synchronized void setVehicleYear(String value) {
		synchronized (recorder) {
			if (recorder.reportData != null) {
				recorder.reportData.setVehicleYear(value);
			}
		}
	}
}
