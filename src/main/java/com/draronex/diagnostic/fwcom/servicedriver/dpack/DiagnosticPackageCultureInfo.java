package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.io.Serializable;

/**
 * The texts of a diagnostic package in one culture: name, description, icon, keywords and the
 * menu path it appears under.
 */
public class DiagnosticPackageCultureInfo implements Serializable {

    private String culture;
    private String text;
    private String description;
    private String iconPath;
    private String topMenuPath;
    private String[] keywords;
    private String funcPdfPath;
    private String versionName;

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getTopMenuPath() {
        return topMenuPath;
    }

    public void setTopMenuPath(String topMenuPath) {
        this.topMenuPath = topMenuPath;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public String getFuncPdfPath() {
        return funcPdfPath;
    }

    public void setFuncPdfPath(String funcPdfPath) {
        this.funcPdfPath = funcPdfPath;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * A copy that shares nothing mutable with this one.
     */
    public DiagnosticPackageCultureInfo deepCopy() {
        DiagnosticPackageCultureInfo copy = new DiagnosticPackageCultureInfo();
        copy.culture = culture;
        copy.text = text;
        copy.description = description;
        copy.iconPath = iconPath;
        copy.topMenuPath = topMenuPath;
        copy.keywords = keywords == null ? null : keywords.clone();
        copy.funcPdfPath = funcPdfPath;
        copy.versionName = versionName;
        return copy;
    }
}
