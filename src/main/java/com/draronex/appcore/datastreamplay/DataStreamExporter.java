/*
 * Collects data-stream items while the machine runs and writes them to a file as comma-separated
 * text when it stops. onStart creates an insertion-ordered map. Each record call then adds one
 * value per item name, and onStop calls export, which builds one line per name and writes the
 * file. Because fields are separated by commas, commas are first removed from every name, unit and
 * value. After a write, the map, file path and title are cleared, so a second export does nothing.
 */
package com.draronex.appcore.datastreamplay;

import android.text.TextUtils;

import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.diagnostic.fwcom.MachineBase;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 数据流导出<br>
 *
 */
public class DataStreamExporter extends MachineBase {
    /**
     * Keyed by the comma-stripped item name, in first-seen order. It is null until onStart and
     * again after export.
     */
    public Map<String, ExportItem> exportItems;
    public String exportFile;
    public String exportTitle;

    public DataStreamExporter(String exportTitle, String exportFile) {
        this.exportTitle = exportTitle;
        this.exportFile = exportFile;
    }

    @Override
    protected void onStart() throws Exception {
        exportItems = new LinkedHashMap<String, ExportItem>();
    }

    @Override
    protected void onStop() {
        export();
    }

    /**
     * Ignored unless the machine is running, so values only build up between start and stop.
     */
    public void record(DiagnosticMessage.CDSMessage cdsMessage) {
        if (isRunning() == false) {
            return;
        }

        if (cdsMessage == null) {
            return;
        }

        DiagnosticMessage.CDSMessage.CDSItem[] items = cdsMessage.items;
        if (items == null || items.length == 0) {
            return;
        }
        for (DiagnosticMessage.CDSMessage.CDSItem item : items) {
            String name = replaceComma(item.name);
            String unit = replaceComma(item.unit);
            String value = replaceComma(item.value);

            // Names that differ only by commas end up in the same entry. The unit is overwritten
            // with the latest one seen.
            ExportItem exportItem = exportItems.get(name);
            if (exportItem == null) {
                exportItem = new ExportItem();
            }
            exportItem.name = name;
            exportItem.unit = unit;

            if (exportItem.value == null) {
                exportItem.value = new ArrayList<String>();
            }
            exportItem.value.add(value);

            exportItems.put(name, exportItem);
        }

    }

    /**
     * Null and empty text come back unchanged; otherwise every comma is dropped, so "1,234"
     * becomes "1234".
     */
    public String replaceComma(String text) {
        if (TextUtils.isEmpty(text) == false) {
            if (text.contains(",") == true) {//如果存在逗号,替换掉.
                text = text.replaceAll(",", "");
                return text;
            }
        }
        return text;
    }

    /**
     * Returns early when nothing was recorded, so no file is written for an empty session. The
     * output is the title line, if one is set, followed by one line per item.
     */
    public void export() {
        if (exportItems == null || exportItems.size() == 0) {
            return;
        }
        String text = "";
        if (!TextUtils.isEmpty(exportTitle)) {
            text += exportTitle + "\n";
        }
        Set<Entry<String, ExportItem>> entrys = exportItems.entrySet();
        Iterator<Entry<String, ExportItem>> iterator = entrys.iterator();
        while (iterator.hasNext()) {
            Entry<String, ExportItem> entry = iterator.next();
            ExportItem item = entry.getValue();
            text += item.toString() + "\n";
        }
        FileUtils.writeFile(exportFile, text, false, "UTF-8");
        // Clearing these makes any later export call return at the first check.
        exportItems = null;
        exportFile = null;
        exportTitle = null;

    }

    /**
     * 导出数据
     *
     */
    public class ExportItem {
        public String name;
        public String unit;
        public List<String> value;

        @Override
        public String toString() {
            String values = "";
            if (value != null && value.size() > 0) {
                Iterator<String> it = value.iterator();

                while (it.hasNext()) {
                    String hValue = it.next();
                    values += hValue + ",";
                }
            }
            // Every value is followed by a comma, so name "Speed", unit "km/h" and values "10" and
            // "12" give "Speed,km/h,10,12," with a trailing comma.
            return name + "," + unit + "," + values;
        }
    }

}
