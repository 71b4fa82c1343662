/*
 * Wraps a notification from a diagnostic package, carrying package info, a menu tree and installer
 * event arguments. Instances are pooled: newInstance draws one from a Netty Recycler, and
 * onRecycle empties the three fields and hands the object back through its handle. Objects made by
 * parseJson come from fastjson instead, so they have no handle and are only cleared.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;

import io.netty.util.Recycler;

import java.io.Serializable;


/**
 * 诊断功能包发来的通知包装类
 */
public class DiagnosticPackageServiceNotification extends ServiceInvokeNotification implements Serializable {
    
    /**
     * 从对象池获取实例
     */
    public static DiagnosticPackageServiceNotification newInstance() {
        return RECYCLER.get();
    }
    
    public static DiagnosticPackageServiceNotification parseJson(final String jsonText) {
        return JSON.parseObject(jsonText, DiagnosticPackageServiceNotification.class);
    }
    private static final Recycler<DiagnosticPackageServiceNotification> RECYCLER = new DiagnosticPackageServiceNotificationRecycler();
    private DiagnosticPackageInstallerEventArguments eventArguments;
    /** 诊断功能包信息 */
    private DiagnosticPackageInfo packageInfo;
    /** 诊断功能包信息树 */
    private DiagnosticPackageMenuNode tree;
    
    /**
     * Kept out of JSON in both directions, so serialized output never holds the pool handle and
     * parsing never sets one.
     */
    @JSONField(deserialize = false, serialize = false)
    public Recycler.Handle<DiagnosticPackageServiceNotification> recyclerHandle;
    
    public DiagnosticPackageInstallerEventArguments getEventArguments() {
        return eventArguments;
    }
    
    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }
    
    public DiagnosticPackageMenuNode getTree() {
        return tree;
    }
    
    @Override
    public void onRecycle() {
        // Fields are cleared before the handle is recycled, so a reused instance carries no
        // package info, tree or event arguments from its previous use.
        this.packageInfo = null;
        this.tree = null;
        this.eventArguments = null;
        if (this.recyclerHandle != null) {
            this.recyclerHandle.recycle(this);
        }
    }
    
    public void setEventArguments(final DiagnosticPackageInstallerEventArguments eventArguments) {
        this.eventArguments = eventArguments;
    }
    
    public void setPackageInfo(final DiagnosticPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }
    
    public void setTree(final DiagnosticPackageMenuNode tree) {
        this.tree = tree;
    }
    
}
