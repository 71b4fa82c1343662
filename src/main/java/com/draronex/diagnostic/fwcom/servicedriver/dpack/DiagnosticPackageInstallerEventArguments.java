/*
 * Carries one install or uninstall event, with its action, category, status, counts, error details
 * and the affected package's info, and converts it to and from JSON with fastjson. The string
 * constants are the values expected in action, actionCategory and actionStatus, but those fields
 * are plain strings and nothing limits them to these values. The full constructor fills every
 * field except partialUpdate, which stays false until setPartialUpdate is called.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class DiagnosticPackageInstallerEventArguments implements Serializable {

	public final static String ACTION_INSTALL = "Install";
	public final static String ACTION_UNINSTALL = "Uninstall";
	public final static String ACTION_UNINSTALL_BATCH = "UninstallBatch";
	public final static String ACTION_CATEGORY_INSTALL_NORMAL = "INSTALL_NORMAL";// 下载更新
	public final static String ACTION_CATEGORY_INSTALL_LOCAL = "INSTALL_LOCAL";// 离线包更新
	public final static String ACTION_CATEGORY_INSTALL_COMPATIBLE = "INSTALL_COMPATIBLE";// 兼容性更新
	public final static String ACTION_CATEGORY_INSTALL_UDISK = "INSTALL_UDISK";
	/**
	 * Values are compared as exact strings, and this one is lower-case, unlike the install
	 * categories above it.
	 */
	public final static String ACTION_CATEGORY_UNINSTALL = "uninstall";

	/**
	 * Values intended for actionStatus.
	 */
	public final static String ACTION_STATUS_PREPARING = "PREPARING";
	public final static String ACTION_STATUS_PROGRESS = "PROGRESS";
	public final static String ACTION_STATUS_COMPLETED = "COMPLETED";

	private String action;
	private String actionCategory;// ACTION_CATEGORY
	private String uri;
	private String appId;
	private String appName;
	private String actionStatus;// ACTION_STATUS
	private DiagnosticPackageInfo packageInfo;
	/**
	 * Counters and the error code are boxed, so they are null when the constructor is given null
	 * or the parsed JSON lacks them; check for null before unboxing.
	 */
	private Integer total;
	private Integer successNum;
	private Integer failedNum;
	private String userState;
	private boolean partialUpdate;
	private Integer errorCode;
	private String errorText;

	public DiagnosticPackageInstallerEventArguments() {
	}

	/**
	 * The parameter order differs from the field order: errorCode, errorText and userState come
	 * before total, appName and actionStatus. Several neighbouring parameters share a type, so
	 * arguments swapped by position still compile.
	 */
	public DiagnosticPackageInstallerEventArguments(String action,
			String actionCategory, String uri, String appId,
			DiagnosticPackageInfo packageInfo, Integer errorCode,
			String errorText, String userState, Integer total, String appName,
			String actionStatus, Integer successNum, Integer failedNum) {
		this.action = action;
		this.actionCategory = actionCategory;
		this.uri = uri;
		this.appId = appId;
		this.packageInfo = packageInfo;
		this.errorCode = errorCode;
		this.errorText = errorText;
		this.userState = userState;

		this.total = total;
		this.appName = appName;
		this.actionStatus = actionStatus;
		this.successNum = successNum;
		this.failedNum = failedNum;
	}

	/**
	 * The nested packageInfo is parsed under the same field rules as
	 * DiagnosticPackageInfo.parseJSON, so its dependencySummaries stays null even when the JSON
	 * holds it.
	 */
	public static DiagnosticPackageInstallerEventArguments parseJSON(
			String jsonText) {
		return JSON.parseObject(jsonText,
				DiagnosticPackageInstallerEventArguments.class);
	}

	public String getAction() {
		return action;
	}

	public String getActionCategory() {
		return actionCategory;
	}

	public String getActionStatus() {
		return actionStatus;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppName() {
		return appName;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public String getErrorText() {
		return errorText;
	}

	public Integer getFailedNum() {
		return failedNum;
	}

	public DiagnosticPackageInfo getPackageInfo() {
		return packageInfo;
	}

	public Integer getSuccessNum() {
		return successNum;
	}

	public Integer getTotal() {
		return total;
	}

	public String getUri() {
		return uri;
	}

	public String getUserState() {
		return userState;
	}

	public boolean isPartialUpdate() {
		return partialUpdate;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setActionCategory(String actionCategory) {
		this.actionCategory = actionCategory;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	public void setFailedNum(Integer failedNum) {
		this.failedNum = failedNum;
	}

	public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	public void setPartialUpdate(boolean partialUpdate) {
		this.partialUpdate = partialUpdate;
	}

	public void setSuccessNum(Integer successNum) {
		this.successNum = successNum;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setUserState(String userState) {
		this.userState = userState;
	}

	/**
	 * Also serializes the nested packageInfo, including its dependencySummaries, which a later
	 * parseJSON drops.
	 */
	public String toJSON() {
		return JSON.toJSONString(this);
	}
}
