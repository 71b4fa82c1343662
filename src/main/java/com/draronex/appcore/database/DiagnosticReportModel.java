/*
 * Database row model for a diagnosis report: identifiers, vehicle and package info, sync flags,
 * trace and attachment paths, customer details, raw content bytes and time. copy builds a new
 * instance field by field, and toString renders most fields as text.
 */
package com.draronex.appcore.database;

import R.StringHelper;

import java.util.Date;

import app.database.DatabaseModel;

/**
 * 诊断报告数据库 model
 */
public class DiagnosticReportModel extends DatabaseModel {
    public int reportId;
    public String rep_guid;
    public String category;
    public String vehicle;
    /**
     * Boxed Long, so it may be null, which toString prints as "null".
     */
    public  Long vehSysId;
    public String packagename;
    public int duration;
    public boolean sawn;
    public boolean synced;
    public boolean thirdsynced;
    public String state;
    public String trace_file;
    public String att_file1;
    public String att_file2;
    public String att_file3;
    public String remarks;
    public String pack_id;
    public String pack_ver;
    public String app_ver;
    public String ui_ver;
    public String model;
    public String bill_order;
    public String cust_name;
    public String cust_email;
    public String cust_tel;
    public String cust_addr;
    public String diag_path; // 诊断文件路径
    public byte[] content;
    public String TPMSRunParameter;
    public Date time;


    /**
     * Every field declared in this class is copied, but only by reference: content shares its byte
     * array and time its Date with the original, so changing either in place affects both copies.
     */
    public DiagnosticReportModel copy(){
        DiagnosticReportModel model = new DiagnosticReportModel();
        model.category = category;
        model.rep_guid = rep_guid;
        model.trace_file = trace_file;
        model.app_ver=app_ver;
        model.ui_ver=ui_ver;
        // this.model is needed here because the local variable named model hides the field.
        model.model=this.model;
        model.state=state;
        model.time=time;
        model.duration=duration;
        model.reportId=reportId;
        model.vehicle=vehicle;
        model.packagename=packagename;
        model.sawn=sawn;
        model.synced=synced;
        model.thirdsynced=thirdsynced;
        model. content=content;
        model. att_file1=att_file1;
        model. att_file2=att_file2;
        model. att_file3=att_file3;
        model. remarks=remarks;
        model. pack_id=pack_id;
        model. pack_ver=pack_ver;
        model. bill_order=bill_order;
        model. cust_name=cust_name;
        model. cust_email=cust_email;
        model. cust_tel=cust_tel;
        model. cust_addr=cust_addr;
        model. vehSysId=vehSysId;
        model. diag_path=diag_path;
        model.TPMSRunParameter=TPMSRunParameter;
        return model;
    }

    /**
     * Leaves out content, TPMSRunParameter and time, and puts string fields in single quotes; the
     * output does include the customer name, email, phone and address.
     */
    @Override
    public String toString() {
        return StringHelper.appendStringString(new StringBuilder("{" +
                        "reportId=").append(reportId).append(", rep_guid='").append(rep_guid).
                append("', category='").append(category).append("', vehicle='").append(vehicle).
                append("', packagename='").append(packagename).append("', duration=").append(duration).
                append(", sawn=").append(sawn).append(", synced=").append(synced).
                append(", thirdsynced=").append(thirdsynced).append(", state='").append(state).
                append("', trace_file='").append(trace_file).append("', att_file1='").
                append(att_file1).append("', att_file2='").append(att_file2).
                append("', att_file3='").append(att_file3).append("', remarks='").append(remarks).
                append("', pack_id='").append(pack_id).append("', pack_ver='").append(pack_ver).
                append("', app_ver='").append(app_ver).append("', ui_ver='").append(ui_ver).
                append("', model='").append(model).append("', bill_order='").append(bill_order).
                append("', cust_name='").append(cust_name).append("', cust_email='").append(cust_email).
                append("', cust_tel='").append(cust_tel).append("', cust_addr='").append(cust_addr).
                append("', vehSysId=").append(vehSysId).append(", diag_path='"), diag_path, "'}");
    }
}
