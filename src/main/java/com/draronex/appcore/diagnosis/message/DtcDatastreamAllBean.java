/*
 * Holds one full diagnostic report (vehicle identity fields, per-module ECU info, trouble codes
 * and live data streams, and freeze-frame groups) and turns it into a JSON string by hand. Each
 * class's toJson writes its own fields and then calls toJson on every element of its child arrays,
 * so one call on the top-level bean walks the whole tree. DtcCdsAllBean.covertTo builds a smaller
 * tree from a filled report: it keeps the title, module names and trouble codes, and attaches to
 * each code the frozen data stream of a matching freeze frame. That smaller tree has its own
 * toJson, and every class here is Serializable, so either tree can also be passed by Java
 * serialization.
 */
package com.draronex.appcore.diagnosis.message;

import com.draronex.diagnostic.framework.DataUtils;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * Callers fill the public fields directly and none is required: toJson writes a null string as an
 * empty JSON string and a null array as [].
 */
public class DtcDatastreamAllBean implements Serializable {
    public String title;
    public String vin;
    public String mileage;//里程
    public String modelName;
    public String vehicleName;//车系
    public String diagPath;//路径
    public String serialNum;
    /**
     * One entry per diagnosed module; elements must be non-null when toJson or
     * DtcCdsAllBean.covertTo runs, because both dereference each element without a check.
     */
    public ModuleData[] moduleData;
    /**
     * Freeze-frame groups; covertTo searches them in array order, group by group, to find the
     * readings for a trouble code.
     */
    public FreezonData[] freezonData;


    /**
     * Writes the seven string fields quoted, in a fixed order, and then the two arrays; a null
     * array and an empty one both come out as [], so a bare bean gives
     * {"title":"",...,"serialNum":"","moduleData":[],"freezonData":[]}.
     */
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"title\":\"").append(title != null ? title : "").append("\",");
        sb.append("\"vin\":\"").append(vin != null ? vin : "").append("\",");
        sb.append("\"mileage\":\"").append(mileage != null ? mileage : "").append("\",");
        sb.append("\"modelName\":\"").append(modelName != null ? modelName : "").append("\",");
        sb.append("\"vehicleName\":\"").append(vehicleName != null ? vehicleName : "").append("\",");
        sb.append("\"diagPath\":\"").append(diagPath != null ? diagPath : "").append("\",");
        sb.append("\"serialNum\":\"").append(serialNum != null ? serialNum : "").append("\",");
        sb.append("\"moduleData\":[");
        if (moduleData != null) {
            // A comma follows every element except the last: with 3 modules the test i < 2 holds
            // for i = 0 and 1 only, giving a,b,c with no trailing comma.
            for (int i = 0; i < moduleData.length; i++) {
                sb.append(moduleData[i].toJson());
                if (i < moduleData.length - 1) {
                    sb.append(",");
                }
            }
        }
        // Closes moduleData and opens freezonData in one append, which puts exactly one comma
        // between the two arrays.
        sb.append("],\"freezonData\":[");
        if (freezonData != null) {
            for (int i = 0; i < freezonData.length; i++) {
                sb.append(freezonData[i].toJson());
                if (i < freezonData.length - 1) {
                    sb.append(",");
                }
            }
        }

        sb.append("]}");
        return sb.toString();
    }


    /**
     * A group of freeze-frame records, each tied to a trouble code.
     */
    public static class FreezonData implements Serializable {

        //无故障码时，该标识为true
        public boolean isNoTrouble;
        public Freezon[] freezon;

        public String toJson() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            // Written as a bare true or false, not a quoted string, and under the key noTrouble
            // rather than the field name.
            sb.append("\"noTrouble\":").append(isNoTrouble ? "true" : "false").append(",");
            sb.append("\"freezon\":[");
            if (freezon != null) {
                for (int i = 0; i < freezon.length; i++) {
                    sb.append(freezon[i].toJson());
                    if (i < freezon.length - 1) {
                        sb.append(",");
                    }
                }
            }
            sb.append("]}");
            return sb.toString();
        }
    }

    /**
     * One freeze frame: the trouble code it belongs to and the readings captured with it; covertTo
     * matches on code and uses the frame only when dataStream is non-empty.
     */
    public static class Freezon implements Serializable {
        public String code;
        public FrozenDataStream[] dataStream;

        public String toJson() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"code\":\"").append(code != null ? code : "").append("\",");
            sb.append("\"dataStream\":[");
            if (dataStream != null) {
                for (int i = 0; i < dataStream.length; i++) {
                    sb.append(dataStream[i].toJson());
                    if (i < dataStream.length - 1) {
                        sb.append(",");
                    }
                }
            }
            sb.append("]}");
            return sb.toString();
        }
    }

    /**
     * A single frozen reading; name, value and unit are all written as JSON strings, so a numeric
     * value stays text.
     */
    public static class FrozenDataStream implements Serializable {
        public String name;
        public String value;
        public String unit;

        public String toJson() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"name\":\"").append(name != null ? name : "").append("\",");
            sb.append("\"value\":\"").append(value != null ? value : "").append("\",");
            // The last field closes its quote and the object with no comma after it.
            sb.append("\"unit\":\"").append(unit != null ? unit : "").append("\"").append("}");
            return sb.toString();
        }
    }

    /**
     * One diagnosed module with three independent child lists; toJson always emits all three keys,
     * each as [] when its array is null.
     */
    public static class ModuleData implements Serializable {
        public String name;

        public ECUInfo[] ecu;
        public TroubleCode[] troubleCode;
        public DataStream[] dataStream;

        public String toJson() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"name\":\"").append(name != null ? name : "").append("\",");
            sb.append("\"ecu\":[");
            if (ecu != null) {
                for (int i = 0; i < ecu.length; i++) {
                    sb.append(ecu[i].toJson());
                    if (i < ecu.length - 1) {
                        sb.append(",");
                    }
                }
            }
            // Closes the ecu array and opens troubleCode in one append, so each list is separated
            // by a single comma.
            sb.append("],\"troubleCode\":[");
            if (troubleCode != null) {
                for (int i = 0; i < troubleCode.length; i++) {
                    sb.append(troubleCode[i].toJson());
                    if (i < troubleCode.length - 1) {
                        sb.append(",");
                    }
                }
            }
            sb.append("],\"dataStream\":[");
            if (dataStream != null) {
                for (int i = 0; i < dataStream.length; i++) {
                    sb.append(dataStream[i].toJson());
                    if (i < dataStream.length - 1) {
                        sb.append(",");
                    }
                }
            }
            sb.append("]}");
            return sb.toString();
        }
    }

    /**
     * A name/value pair of ECU details for a module; covertTo does not carry these over.
     */
    public static class ECUInfo implements Serializable {
        public String name;
        public String value;

        public String toJson() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"name\":\"").append(name != null ? name : "").append("\",");
            sb.append("\"value\":\"").append(value != null ? value : "").append("\"").append("}");
            return sb.toString();
        }
    }

    /**
     * A trouble code entry written with all three fields quoted.
     */
    public static class TroubleCode implements Serializable {
        public String code;
        public String text;
        public String state;

        public String toJson() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            // Null is replaced with an empty string before DataUtils.escapeString is called, so
            // the helper never receives null.
            sb.append("\"code\":\"").append(DataUtils.escapeString(code != null ? code : "")).append("\",");
            sb.append("\"text\":\"").append(DataUtils.escapeString(text != null ? text : "")).append("\",");
            sb.append("\"state\":\"").append(DataUtils.escapeString(state != null ? state : "")).append("\"").append("}");
            return sb.toString();
        }
    }

    /**
     * A live reading with display text, unit and limits; max and min are kept as strings and
     * written quoted.
     */
    public static class DataStream implements Serializable {
        public String name;
        public String text;
        public String unit;
        public String max;
        public String min;

        public String toJson() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"name\":\"").append(name != null ? name : "").append("\",");
            sb.append("\"text\":\"").append(text != null ? text : "").append("\",");
            sb.append("\"unit\":\"").append(unit != null ? unit : "").append("\",");
            sb.append("\"max\":\"").append(max != null ? max : "").append("\",");
            sb.append("\"min\":\"").append(min != null ? min : "").append("\"").append("}");
            return sb.toString();
        }
    }


    /**
     * Reduced view of a report: the title plus, per module, its trouble codes, each carrying at
     * most one frozen data stream; instances come from covertTo.
     */
    public static class DtcCdsAllBean implements Serializable {

        public String title;
        public ModuleDataInner[] moduleData;

        /**
         * Always returns a new bean, never null; a null source gives a bean with null title and
         * moduleData, which toJson writes as {"title":"","moduleData":[]}. Strings are shared with
         * the source, but every array and inner object is newly created, so later changes to the
         * source do not reach the result.
         */
        public static DtcCdsAllBean covertTo(DtcDatastreamAllBean datastreamAllBean) {
            DtcCdsAllBean mAllBean = new DtcCdsAllBean();
            if (datastreamAllBean != null) {
                mAllBean.title = datastreamAllBean.title;
                // A missing or empty module array leaves moduleData null instead of a zero-length
                // array; both serialize to [].
                if (datastreamAllBean.moduleData != null && datastreamAllBean.moduleData.length > 0) {
                    mAllBean.moduleData = new ModuleDataInner[datastreamAllBean.moduleData.length];
                    for (int i = 0; i < datastreamAllBean.moduleData.length; i++) {
                        mAllBean.moduleData[i] = new ModuleDataInner();
                        // Only the module name is carried over; the module's ECU info and live
                        // data streams are dropped, as are vin, mileage and the other report
                        // fields.
                        mAllBean.moduleData[i].name = datastreamAllBean.moduleData[i].name;
                        // Modules without trouble codes keep a null troubleCode array.
                        if (datastreamAllBean.moduleData[i].troubleCode != null
                                && datastreamAllBean.moduleData[i].troubleCode.length > 0) {
                            mAllBean.moduleData[i].troubleCode = new TroubleCodeInner[datastreamAllBean.moduleData[i].troubleCode.length];
                            for (int j = 0; j < datastreamAllBean.moduleData[i].troubleCode.length; j++) {
                                mAllBean.moduleData[i].troubleCode[j] = new TroubleCodeInner();
                                mAllBean.moduleData[i].troubleCode[j].code = datastreamAllBean.moduleData[i].troubleCode[j].code;
                                mAllBean.moduleData[i].troubleCode[j].text = datastreamAllBean.moduleData[i].troubleCode[j].text;
                                // dataStream stays null when the freeze-frame search below finds
                                // nothing, and toJson then writes it as [].
                                mAllBean.moduleData[i].troubleCode[j].state = datastreamAllBean.moduleData[i].troubleCode[j].state;

                                // attach the data stream of the first freeze frame with the same code
                                if (datastreamAllBean.freezonData != null && datastreamAllBean.freezonData.length > 0) {
                                    // executed records that readings have been attached; the group
                                    // loop tests it because the break further down only leaves the
                                    // inner entry loop.
                                    boolean executed = false;
                                    for (int k = 0; k < datastreamAllBean.freezonData.length && !executed; k++) {
                                        if (datastreamAllBean.freezonData[k].freezon != null
                                                && datastreamAllBean.freezonData[k].freezon.length > 0) {
                                            for (int l = 0; l < datastreamAllBean.freezonData[k].freezon.length; l++) {
                                                // TextUtils.equals treats two nulls as equal, so a
                                                // trouble code whose code is null can match a freeze
                                                // frame whose code is also null.
                                                if (TextUtils.equals(datastreamAllBean.moduleData[i].troubleCode[j].code,
                                                        datastreamAllBean.freezonData[k].freezon[l].code)) {
                                                    // A matching frame with no readings is passed over
                                                    // and the search goes on. Example: if group 0 holds
                                                    // code X1 with an empty stream and group 1 holds X1
                                                    // with three readings, the trouble code X1 gets
                                                    // those three readings from group 1.
                                                    if (datastreamAllBean.freezonData[k].freezon[l].dataStream != null
                                                            && datastreamAllBean.freezonData[k].freezon[l].dataStream.length > 0) {
                                                        executed = true;
                                                        // New FrozenDataStreamInner objects are created to
                                                        // the source stream's length, with name, value and
                                                        // unit copied one by one.
                                                        mAllBean.moduleData[i].troubleCode[j].dataStream
                                                                = new FrozenDataStreamInner[datastreamAllBean.freezonData[k].freezon[l].dataStream.length];
                                                        for (int m = 0; m < datastreamAllBean.freezonData[k].freezon[l].dataStream.length; m++) {
                                                            mAllBean.moduleData[i].troubleCode[j].dataStream[m] = new FrozenDataStreamInner();
                                                            mAllBean.moduleData[i].troubleCode[j].dataStream[m].name
                                                                    = datastreamAllBean.freezonData[k].freezon[l].dataStream[m].name;
                                                            mAllBean.moduleData[i].troubleCode[j].dataStream[m].value
                                                                    = datastreamAllBean.freezonData[k].freezon[l].dataStream[m].value;
                                                            mAllBean.moduleData[i].troubleCode[j].dataStream[m].unit
                                                                    = datastreamAllBean.freezonData[k].freezon[l].dataStream[m].unit;
                                                        }
                                                        // Leaves this group's entry loop; together with
                                                        // executed this ends the search for the current
                                                        // trouble code.
                                                        break;
                                                    }

                                                }

                                            }
                                        }
                                    }
                                }


                            }
                        }
                    }

                }
            }
            return mAllBean;
        }

        /**
         * Same layout as the full report's toJson, limited to the title and the module list.
         */
        public String toJson() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\"title\":\"").append(title != null ? title : "").append("\",");
            sb.append("\"moduleData\":[");
            if (moduleData != null) {
                for (int i = 0; i < moduleData.length; i++) {
                    sb.append(moduleData[i].toJson());
                    if (i < moduleData.length - 1) {
                        sb.append(",");
                    }
                }
            }
            sb.append("]}");
            return sb.toString();
        }


        /**
         * Module name plus its trouble codes; toJson closes the array and the object in its final
         * append.
         */
        public static class ModuleDataInner implements Serializable {
            public String name;
            public TroubleCodeInner[] troubleCode;

            public String toJson() {
                StringBuilder sb = new StringBuilder();
                sb.append("{");
                sb.append("\"name\":\"").append(name != null ? name : "").append("\",");
                sb.append("\"troubleCode\":[");
                if (troubleCode != null) {
                    for (int i = 0; i < troubleCode.length; i++) {
                        sb.append(troubleCode[i].toJson());
                        if (i < troubleCode.length - 1) {
                            sb.append(",");
                        }
                    }
                }
                return sb.append("]}").toString();
            }
        }


        /**
         * Trouble code whose strings are escaped the same way as in TroubleCode, plus the frozen
         * readings chosen by covertTo.
         */
        public static class TroubleCodeInner implements Serializable {
            public String code;
            public String text;
            public String state;

            public FrozenDataStreamInner[] dataStream;

            public String toJson() {
                StringBuilder sb = new StringBuilder();
                sb.append("{");
                sb.append("\"code\":\"").append(DataUtils.escapeString(code != null ? code : "")).append("\",");
                sb.append("\"text\":\"").append(DataUtils.escapeString(text != null ? text : "")).append("\",");
                sb.append("\"state\":\"").append(DataUtils.escapeString(state != null ? state : "")).append("\",");
                sb.append("\"dataStream\":[");
                if (dataStream != null) {
                    for (int i = 0; i < dataStream.length; i++) {
                        sb.append(dataStream[i].toJson());
                        if (i < dataStream.length - 1) {
                            sb.append(",");
                        }
                    }
                }
                sb.append("]}");
                return sb.toString();
            }
        }

        /**
         * Copy of one FrozenDataStream reading, written in the same JSON shape.
         */
        public static class FrozenDataStreamInner implements Serializable {
            public String name;
            public String value;
            public String unit;

            public String toJson() {
                StringBuilder sb = new StringBuilder();
                sb.append("{");
                sb.append("\"name\":\"").append(name != null ? name : "").append("\",");
                sb.append("\"value\":\"").append(value != null ? value : "").append("\",");
                sb.append("\"unit\":\"").append(unit != null ? unit : "")
                        .append("\"").append("}");
                return sb.toString();
            }
        }

    }

}
