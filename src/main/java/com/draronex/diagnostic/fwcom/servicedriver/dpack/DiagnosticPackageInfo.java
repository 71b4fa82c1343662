/*
 * Holds the metadata of one installed diagnostic package and converts it to and from JSON with
 * fastjson. Most members are plain getters and setters, but getEntryAssembly goes through
 * getCultureAssembly, which may point the entry assembly at a sibling version directory that holds
 * the selected culture's data file. isLocalPackageValid and isValid combine the install path, the
 * schema, the link info looked up by DiagnosticPackageManager and that resolved entry assembly.
 * deepCopy clones the nested culture and dependency arrays element by element and shares
 * everything else, and toShortString writes a compact JSON-like summary with help from the nested
 * DependencySummary type.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.framework.CollectionUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import app.files.FileUtils;

import app.packages.LinkInfo;
import app.packages.LinkType;

import R.StringHelper;

public class DiagnosticPackageInfo implements Serializable {

	public final static String LICENSE_FILENAME = "license.dat";

	private String text;
	private String iconPath;
	// 诊断功能入口
	private String topMenuPath;
	private String[] keywords;
	private String description;
	private String funcPdfPath;

	/**
	 * Set to "SchemaV1" by the no-arg constructor; isLocalPackageValid calls equals on it, so it
	 * must stay non-null for any package that gets past the install-path checks.
	 */
	private String schema;

	private String installPath;
	private String versionName;
	private Integer versionCode;
	private String[] cultures;
	private String selectedCulture;
	private String applicationId;
	private Date installTime;
	private Date lastLaunchTime;
	private Date lastUpdateTime;

	/**
	 * These boxed flags and counters stay null when they are absent from parsed JSON, and getters
	 * such as isRunning and isLocked return them boxed, so unboxing a result without a null check
	 * can throw.
	 */
	private Boolean running;
	private Boolean locked;
	private Boolean keepUpdateHistory;
	private Integer launchedTimes;

	private boolean resourcePackage;
	private String[] permissions;
	private String[] dependencies;
	/**
	 * Raw path as set or parsed. Callers read it only through getEntryAssembly, which resolves it
	 * against the selected culture, while deepCopy copies this raw value.
	 */
	private String entryAssembly;

	private DiagnosticPackageCultureInfo[] cultureInformationList;

	/**
	 * fastjson skips this field when parsing, so parseJSON always leaves it null even when the
	 * JSON holds it.
	 */
	@JSONField(deserialize = false)
	private DependencySummary[] dependencySummaries;

	/**
	 * Objects made without an explicit schema count as old-schema packages in isLocalPackageValid.
	 */
	public DiagnosticPackageInfo() {
		this("SchemaV1");
	}

	public DiagnosticPackageInfo(String schema) {
		this.schema = schema;
	}

	/**
	 * Public form of isVersionDirectory, used as a file filter.
	 */
	public static boolean acceptVersionDirectory(File directory)
	{
		return isVersionDirectory(directory);
	}

	/**
	 * A package archive: an existing file whose name ends with ".zip", in any case.
	 */
	public static boolean isPackageFile(File file)
	{
		return file != null && file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith(".zip");
	}

	/**
	 * Resolves the entry assembly for a culture. It returns the path unchanged when the assembly's
	 * own directory holds <COUNTRY>_DATA.MDB. Otherwise it searches the "v"-named siblings of that
	 * directory, highest version first, and returns the same file name inside the first one that
	 * holds the data file. An empty culture gives "", an empty entry assembly is returned as it
	 * is, and with no match the stored path is returned.
	 */
	private String getCultureAssembly(String cultureName) {
		if (TextUtils.isEmpty(cultureName))
			return "";

		if (TextUtils.isEmpty(entryAssembly))
			return entryAssembly;

		File assemblyFile = new File(entryAssembly);

		// The country code comes from DataUtils and is upper-cased only to build the file name.
		String countryCode = DataUtils.getCountryCode(cultureName);
		String dataFile = assemblyFile.getParent() + File.separator
				+ countryCode.toUpperCase(Locale.ENGLISH) + "_DATA.MDB";

		File file = new File(dataFile);
		if (file.exists())
			return entryAssembly;

		// Two steps up from the data file: its parent is the assembly directory, and that
		// directory's parent holds the version directories.
		File vehicleDirectory = new File(file.getParent());
		vehicleDirectory = new File(vehicleDirectory.getParent());

		// Look for the culture data file in the other version directories, newest first
		File[] versionDirectoryArray = vehicleDirectory
				.listFiles(DiagnosticPackageInfo::isVersionDirectory);
		if (versionDirectoryArray == null
				|| versionDirectoryArray.length == 0)
		{
			return entryAssembly;
		}

		// compareVersionNumbers sorts in descending order, so "v10.0" is tried before "v2.1"
		// because 10.0 > 2.1.
		Arrays.sort(versionDirectoryArray, DiagnosticPackageInfo::compareVersionNumbers);
		for (int i = 0; i < versionDirectoryArray.length; i++) {
			dataFile = versionDirectoryArray[i].getPath()
					+ File.separator
					+ countryCode.toUpperCase(Locale.ENGLISH)
					+ "_DATA.MDB";
			if (StringHelper.fileExists(dataFile)) {
				return versionDirectoryArray[i].getPath() + File.separator
						+ (new File(entryAssembly)).getName();
			}
		}

		return entryAssembly;

	}

	/**
	 * The checks run in this order: a non-null object, then a non-empty install path that
	 * FileUtils reports usable, then an early pass for SchemaV1 packages whose install path lacks
	 * "Vehicles". For the remaining packages, a missing or TEXT link also requires a non-empty,
	 * usable entry assembly; any other link type passes.
	 */
	public static boolean isLocalPackageValid(DiagnosticPackageInfo packageInfo) {
		if (packageInfo == null)
			return false;

		if (TextUtils.isEmpty(packageInfo.getInstallPath()))
			return false;

		if (!FileUtils.isPathUsable(packageInfo.getInstallPath()))
			return false;

		// Old-schema packages outside the Vehicles folder need no further checks
		if (packageInfo.getSchema().equals("SchemaV1")
				&& packageInfo.getInstallPath().indexOf("Vehicles") < 0)
			return true;

		LinkInfo linkInfo = DiagnosticPackageManager.getLinkInfo(packageInfo);

		if (linkInfo == null || linkInfo.type == LinkType.TEXT) {
			// getEntryAssembly returns "" when no culture is selected, so such a package fails
			// here whenever its link info is null or TEXT.
			if (TextUtils.isEmpty(packageInfo.getEntryAssembly()))
				return false;

			if (!FileUtils.isPathUsable(packageInfo.getEntryAssembly())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Only the name is tested, for a "v" prefix in either case, so a plain file named "v1.zip"
	 * also qualifies.
	 */
	private static boolean isVersionDirectory(File file)
	{
		return file.getName().toLowerCase(Locale.ENGLISH).startsWith("v");
	}

	// Sorts version directories ("v<number>") in descending order
	private static int compareVersionNumbers(File file1, File file2) {
		// Parses the text after the first character as a float. The larger value sorts first and
		// equal values return 1; if either name fails to parse, the result is -1. For example,
		// "v3" against "v12" compares 3 > 12, which is false, so it returns 1 and "v12" comes
		// first.
		try {
			return (Float.parseFloat(file1.getName().substring(1)) > Float
					.parseFloat(file2.getName().substring(1))) ? -1 : 1;
		} catch (Exception e) {
		}

		return -1;
	}

	/**
	 * Plain fastjson binding: dependencySummaries is never filled, and getEntryAssembly still
	 * needs selectedCulture to be set before it returns a path.
	 */
	public static DiagnosticPackageInfo parseJSON(String jsonText) {
		return JSON.parseObject(jsonText, DiagnosticPackageInfo.class);
	}

	/**
	 * Nested culture infos and dependency summaries are copied element by element through their
	 * own deepCopy. The String arrays and Date objects are shared with the source, so changing an
	 * element of keywords in one copy shows in the other. Null or empty nested arrays leave the
	 * copy's field null, and the raw entryAssembly is copied rather than the resolved path.
	 */
	public DiagnosticPackageInfo deepCopy() {
		int i;

		DiagnosticPackageInfo packageInfo = new DiagnosticPackageInfo();

		packageInfo.text = this.text;
		packageInfo.iconPath = this.iconPath;
		packageInfo.topMenuPath = this.topMenuPath;
		packageInfo.keywords = this.keywords;
		packageInfo.description = this.description;
		packageInfo.funcPdfPath = this.funcPdfPath;

		packageInfo.schema = this.schema;
		packageInfo.installPath = this.installPath;

		packageInfo.versionName = this.versionName;
		packageInfo.versionCode = this.versionCode;

		packageInfo.cultures = this.cultures;
		packageInfo.selectedCulture = this.selectedCulture;

		packageInfo.applicationId = this.applicationId;

		packageInfo.installTime = this.installTime;
		packageInfo.lastLaunchTime = this.lastLaunchTime;
		packageInfo.lastUpdateTime = this.lastUpdateTime;

		packageInfo.running = this.running;
		packageInfo.locked = this.locked;
		packageInfo.keepUpdateHistory = this.keepUpdateHistory;

		packageInfo.launchedTimes = this.launchedTimes;

		packageInfo.permissions = this.permissions;
		packageInfo.dependencies = this.dependencies;
		packageInfo.entryAssembly = this.entryAssembly;

		if (!CollectionUtils.isEmptyObjectArray(cultureInformationList)) {
			packageInfo.cultureInformationList = new DiagnosticPackageCultureInfo[cultureInformationList.length];

			for (i = 0; i < cultureInformationList.length; i++)
				packageInfo.cultureInformationList[i] = cultureInformationList[i]
						.deepCopy();
		}

		if (!CollectionUtils.isEmptyObjectArray(dependencySummaries)) {
			packageInfo.dependencySummaries = new DependencySummary[dependencySummaries.length];

			for (i = 0; i < dependencySummaries.length; i++)
				packageInfo.dependencySummaries[i] = dependencySummaries[i]
						.deepCopy();
		}

		packageInfo.resourcePackage = this.resourcePackage;

		return packageInfo;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public DiagnosticPackageCultureInfo[] getCultureInformationList() {
		return cultureInformationList;
	}

	public String[] getCultures() {
		return cultures;
	}

	public String[] getDependencies() {
		return dependencies;
	}

	public DependencySummary[] getDependencySummaries() {
		return dependencySummaries;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the resolved path, not the raw field, so with no selected culture it returns "" even
	 * when an entry assembly has been set.
	 */
	public String getEntryAssembly() {
		return getCultureAssembly(selectedCulture);
	}

	public String getFuncPdfPath() {
		return funcPdfPath;
	}

	public String getIconPath() {
		return iconPath;
	}

	public String getInstallPath() {
		return installPath;
	}

	public Date getInstallTime() {
		return installTime;
	}

	public String[] getKeywords() {
		return keywords;
	}

	public Date getLastLaunchTime() {
		return lastLaunchTime;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public Integer getLaunchedTimes() {
		return launchedTimes;
	}

	public String[] getPermissions() {
		return permissions;
	}

	public String getSchema() {
		return schema;
	}

	public String getSelectedCulture() {
		return selectedCulture;
	}

	public String getText() {
		return text;
	}

	public String getTopMenuPath() {
		return topMenuPath;
	}

	public Integer getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public Boolean isKeepUpdateHistory() {
		return keepUpdateHistory;
	}

	public Boolean isLocked() {
		return locked;
	}

	public boolean isResourcePackage() {
		return resourcePackage;
	}

	public Boolean isRunning() {
		return running;
	}

	public boolean isValid() {
		return isLocalPackageValid(this);
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setCultureInformationList(
			DiagnosticPackageCultureInfo[] cultureInformationList) {
		this.cultureInformationList = cultureInformationList;
	}

	public void setCultures(String[] cultures) {
		this.cultures = cultures;
	}

	public void setDependencies(String[] dependencies) {
		this.dependencies = dependencies;
	}

	public void setDependencySummaries(
			DependencySummary[] dependencySummaries) {
		this.dependencySummaries = dependencySummaries;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEntryAssembly(String entryAssembly) {
		this.entryAssembly = entryAssembly;
	}

	public void setFuncPdfPath(String funcPdfPath) {
		this.funcPdfPath = funcPdfPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public void setInstallPath(String installPath) {
		this.installPath = installPath;
	}

	public void setInstallTime(Date installTime) {
		this.installTime = installTime;
	}

	public void setKeepUpdateHistory(boolean keepUpdateHistory) {
		this.keepUpdateHistory = keepUpdateHistory;
	}

	public void setKeywords(String[] keywords) {
		this.keywords = keywords;
	}

	public void setLastLaunchTime(Date lastLaunchTime) {
		this.lastLaunchTime = lastLaunchTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public void setLaunchedTimes(int launchedTimes) {
		this.launchedTimes = launchedTimes;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public void setPermissions(String[] permissions) {
		this.permissions = permissions;
	}

	public void setResourcePackage(boolean resourcePackage) {
		this.resourcePackage = resourcePackage;
	}

	public void setRunning(Boolean running) {
		this.running = running;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public void setSelectedCulture(String selectedCulture) {
		this.selectedCulture = selectedCulture;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTopMenuPath(String topMenuPath) {
		this.topMenuPath = topMenuPath;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	/**
	 * fastjson serializes through the getters, so the entryAssembly key holds the culture-resolved
	 * path, which needs filesystem lookups, rather than the raw field.
	 */
	public String toJSON() {
		return JSON.toJSONString(this);
	}

	/**
	 * Summary assembled by hand with values inserted as raw text. A null text or versionName
	 * appears as "null" inside quotes, an empty funcPdfPath becomes a bare null, and launchedTimes
	 * is left unquoted.
	 */
	public String toShortString() {
		String dependencySummaryString = DependencySummary
				.toShortArrayString(dependencySummaries);

		return "{\"text\":\""
				+ text
				+ "\",\"funcPdfPath\":"
				+ (TextUtils.isEmpty(funcPdfPath) ? "null" : "\"" + funcPdfPath
						+ "\"") + ",\"versionName\":\"" + versionName
				+ "\",\"applicationId\":\"" + applicationId
				+ "\",\"launchedTimes\":" + launchedTimes
				+ ",\"dependencySummaries\":" + dependencySummaryString + '}';
	}

	/**
	 * Compact reference to one dependency package. Its deepCopy copies every field but shares the
	 * keywords array with the source.
	 */
	public static class DependencySummary implements Serializable {

		public String id;
		public String version;
		public String text;
		public String iconPath;
		public String[] keywords;
		public String funcPdfPath;
		public String vehicle;
		public String region;
		public String menu;

		/**
		 * A null array gives "null" and an empty one "[]". Otherwise the elements are joined by
		 * commas, with null elements written as null; for example, two summaries where the second
		 * is null give "[{...},null]".
		 */
		public static String toShortArrayString(DependencySummary[] array) {
			if (array == null) {
				return "null";
			} else if (array.length == 0) {
				return "[]";
			} else {
				StringBuilder sb = new StringBuilder();

				sb.append("[");

				for (int i = 0; i < array.length; i++) {
					if (array[i] == null) {
						sb.append("null");
					} else {
						sb.append(array[i].toShortString());
					}

					if (i < array.length - 1) {
						sb.append(",");
					}
				}

				sb.append("]");

				return sb.toString();
			}
		}

		public DependencySummary deepCopy() {
			DependencySummary dependencySummary = new DependencySummary();

			dependencySummary.id = this.id;
			dependencySummary.version = this.version;
			dependencySummary.text = this.text;
			dependencySummary.iconPath = this.iconPath;
			dependencySummary.keywords = this.keywords;
			dependencySummary.funcPdfPath = this.funcPdfPath;
			dependencySummary.vehicle = this.vehicle;
			dependencySummary.region = this.region;
			dependencySummary.menu = this.menu;

			return dependencySummary;
		}

		public String toShortString() {
			// Builds the quoted key/value text up to the menu key, then hands the builder, menu
			// and the closing "\"}" to StringHelper.appendStringString. keywords is not included.
			return StringHelper.appendStringString(new StringBuilder("{\"id\":\"").append(id)
					.append("\",\"version\":\"").append(version).append("\",\"text\":\"").append(text)
					.append("\",\"iconPath\":\"").append(iconPath)
					.append("\",\"funcPdfPath\":\"").append(funcPdfPath)
					.append("\",\"vehicle\":\"").append(vehicle).append("\",\"region\":\"")
					.append(region).append("\",\"menu\":\""), menu, "\"}");
		}
	}
}
