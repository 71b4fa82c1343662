package com.draronex.dcloud.models;

/**
 * Texts to translate from originLang into destLang.
 */
public class TranslateParameter extends PadCloudWebServiceParameter implements java.io.Serializable {
    public java.util.List<String> transKeys;
    public String originLang;
    public String destLang;
    public String category;
}
