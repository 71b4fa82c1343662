/*
 * Holds one record of an int id and seven strings (vin, sno, ver, uptime, state, oper_man,
 * oper_time) and lets Android pass it between components as a Parcelable. writeToParcel flattens
 * the fields into a Parcel. The Parcel constructor, reached through CREATOR, reads them back in
 * the same order to rebuild the object.
 */
package com.draronex.dcloud.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportUnknownVinResult implements Parcelable {
    private int id;
    private String vin;
    private String sno;
    private String ver;
    private String uptime;
    private String state;
    private String oper_man;
    private String oper_time;

    /**
     * Leaves id at 0 and every string null, so a mapper or caller can fill the fields through the
     * setters.
     */
    public ReportUnknownVinResult() {
    }

    public int getId() {
        return id;
    }

    public String getOper_man() {
        return oper_man;
    }

    public String getOper_time() {
        return oper_time;
    }

    public String getSno() {
        return sno;
    }

    public String getState() {
        return state;
    }

    public String getUptime() {
        return uptime;
    }

    public String getVer() {
        return ver;
    }

    public String getVin() {
        return vin;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOper_man(String oper_man) {
        this.oper_man = oper_man;
    }

    public void setOper_time(String oper_time) {
        this.oper_time = oper_time;
    }

    public void setSno(String sno) {
        this.sno = sno;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    /**
     * Wraps each string in single quotes, and a null field prints as 'null'; for example, id 3
     * with only vin "X" set gives {id:3, vin:'X', sno:'null', ...}.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("{id:").append(id).append(", vin:'").append(vin);
        builder.append("', sno:'").append(sno).append("', ver:'").append(ver);
        builder.append("', uptime:'").append(uptime).append("', state:'").append(state);
        builder.append("', oper_man:'").append(oper_man).append("', oper_time:'").append(oper_time);
        builder.append("'}");
        return builder.toString();
    }

    /**
     * Returns 0 because the object holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id first and then the seven strings; the Parcel constructor must read them in exactly
     * this order and type, or every later field shifts into the wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.vin);
        dest.writeString(this.sno);
        dest.writeString(this.ver);
        dest.writeString(this.uptime);
        dest.writeString(this.state);
        dest.writeString(this.oper_man);
        dest.writeString(this.oper_time);
    }

    /**
     * Restores the fields in write order; writeString and readString carry nulls through, so a
     * null field comes back null.
     */
    public ReportUnknownVinResult(Parcel in) {
        this.id = in.readInt();
        this.vin = in.readString();
        this.sno = in.readString();
        this.ver = in.readString();
        this.uptime = in.readString();
        this.state = in.readString();
        this.oper_man = in.readString();
        this.oper_time = in.readString();
    }

    /**
     * Android finds this static field by name to rebuild single instances and arrays when
     * unparcelling.
     */
    public static final Creator<ReportUnknownVinResult> CREATOR = new Creator<ReportUnknownVinResult>() {
        @Override
        public ReportUnknownVinResult createFromParcel(Parcel source) {
            return new ReportUnknownVinResult(source);
        }

        @Override
        public ReportUnknownVinResult[] newArray(int size) {
            return new ReportUnknownVinResult[size];
        }
    };
}
