package com.draronex.dcloud.models;

/**
 * Query of the languages of the packages.
 */
public class GetLanguageInfoParameter extends PadCloudUpgradeWebServiceParameter implements java.io.Serializable {
}
