package com.draronex.dcloud.models;

/**
 * Query of the product manual.
 */
public class GetLatestProductPdfParameter extends PadCloudUpgradeWebServiceParameter implements java.io.Serializable {
    public String ProductSN;
    public String Code;
    public String LanguageCode;
    public long Timestamp;
}
