/*
 * Record of one diagnosis session. It holds the vehicle and package, timing, attached files,
 * customer details and the matching server identifiers. Two private flags mark whether the record
 * was uploaded or deleted and are reached only through their accessors; every other field is
 * public.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class DiagnosisLog implements Serializable {
    /**
     * Both flags start false until setUpload or setDel is called.
     */
    private boolean isUpload, isDel;
    /** 对应的服务器的序列号 */
    public String sno;
    /**
     * reportId is an Integer rather than an int, so an unset ID stays null. duration and vehSysId
     * follow the same rule.
     */
    public Integer reportId;
    /** 对应的服务器的rep_guid   */
    public String rep_guid;
    /** 车系  */
    public String category;
    /** 车型    */
    public String vehicle;
    /** 系统   */
    public String packagename;
    /** 时间  */
    public String time;
    /** 时长   */
    public Integer duration;
    /** 诊断状态  */
    public String state;
    public String content;
    /** 跟踪文件    */
    public String trace_file;
    /** 附件    */
    public String att_file1;
    /** 附件    */
    public String att_file2;
    /** 附件    */
    public String att_file3;
    /** 备注信息    */
    public String remarks;
    /** "诊断包id";    */
    public String pack_id;
    /** "诊断包version";    */
    public String pack_ver;
    public String app_ver;
    /** "UIver";    */
    public String ui_ver;
    /** "型号";    */
    public String model;
    /** 订单id;    */
    public String bill_order;
    /** 用户姓名    */
    public String cust_name;
    /** 用户邮件;    */
    public String cust_email;
    /** 用户电话    */
    public String cust_tel;
    /** 用户地址    */
    public String cust_addr;
    /** 系统编号*/
    public Long vehSysId;
    /**  车辆diag_path诊断路径*/
    public String diag_path;
    public String vin;


    /**
     * Reports the deletion mark set through setDel; it is false by default.
     */
    public boolean isDel() {
        return isDel;
    }

    /**
     * Reports the upload mark set through setUpload; it is false by default.
     */
    public boolean isUpload() {
        return isUpload;
    }

    public void setDel(boolean del) {
        isDel = del;
    }

    public void setUpload(boolean upload) {
        isUpload = upload;
    }

    @Override
    public String toString() {
        // Lists the fields from sno through vehSysId. diag_path, vin and the two flags are left
        // out. String fields are wrapped in quotes, so an unset one prints as sno='null', and
        // unset numbers print as null.
        return "DiagnosisLog{" +
                "sno='" + sno + '\'' +
                ", reportId=" + reportId +
                ", rep_guid='" + rep_guid + '\'' +
                ", category='" + category + '\'' +
                ", vehicle='" + vehicle + '\'' +
                ", packagename='" + packagename + '\'' +
                ", time='" + time + '\'' +
                ", duration=" + duration +
                ", state='" + state + '\'' +
                ", content='" + content + '\'' +
                ", trace_file='" + trace_file + '\'' +
                ", att_file1='" + att_file1 + '\'' +
                ", att_file2='" + att_file2 + '\'' +
                ", att_file3='" + att_file3 + '\'' +
                ", remarks='" + remarks + '\'' +
                ", pack_id='" + pack_id + '\'' +
                ", pack_ver='" + pack_ver + '\'' +
                ", app_ver='" + app_ver + '\'' +
                ", ui_ver='" + ui_ver + '\'' +
                ", model='" + model + '\'' +
                ", bill_order='" + bill_order + '\'' +
                ", cust_name='" + cust_name + '\'' +
                ", cust_email='" + cust_email + '\'' +
                ", cust_tel='" + cust_tel + '\'' +
                ", cust_addr='" + cust_addr + '\'' +
                ", vehSysId=" + vehSysId +
                '}';
    }
}
