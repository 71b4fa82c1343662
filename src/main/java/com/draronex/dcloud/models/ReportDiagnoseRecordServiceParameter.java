package com.draronex.dcloud.models;

/**
 * Report of a diagnosis record.
 */
public class ReportDiagnoseRecordServiceParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
}
