/*
 * Buffers diagnostic messages as CSV lines in memory and writes them to filePath in one go when
 * recording stops. onStart clears rows, notes the start time and opens the file. appendMessage
 * turns the first message with items into a name row and a unit row, and turns later ones into
 * data rows led by elapsed milliseconds. onStop joins the lines, writes them and clears the
 * session strings.
 */
package app.handler;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.appcore.diagnosis.message.CDSMessage;

import app.files.FileUtils;
import R.StringHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedList;

import service.BaseDatabaseService;

public final class CsvRecorder extends BaseDatabaseService {
    public LinkedList rows;
    public String filePath;
    public String headerRow;
    public String unitRow;
    public RandomAccessFile raf;
    public long startTime;
    public boolean headerWritten;

    public CsvRecorder(int maxCount) {
        super(maxCount);
    }

    @Override
    public final void onStart() throws IOException {
        if (rows != null) {
            rows.clear();
        }
        // The time column uses the elapsed real-time clock, which counts wall time on any thread.
        startTime = SystemClock.elapsedRealtime();
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                FileUtils.createFileWithParents(file);
                file.createNewFile();
            }
            raf = new RandomAccessFile(file, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onStop() {
        // Resetting headerWritten makes the next session write its own header and unit rows.
        startTime = -1;
        headerWritten = false;
        FileUtils.closeQuietly(raf);
        raf = null;

        // An empty session returns here, leaving filePath, headerRow and unitRow as they were.
        if (rows == null || rows.size() == 0) {
            return;
        }

        String fullText = "";
        Iterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            String line = (String) iterator.next();
            fullText = fullText + line + "\n";
        }

        Log.e("CSV文件写入", "写入结果 " + FileUtils.writeString(filePath, fullText, "UTF-8", false));
        rows = null;
        filePath = null;
        headerRow = null;
        unitRow = null;
    }

    public final void appendMessage(CDSMessage message) {
        // Messages that arrive while not running are dropped, and any buffered lines are
        // discarded.
        if (!running.get()) {
            if (rows != null) {
                rows.clear();
            }
            return;
        }
        if (message == null) {
            return;
        }

        CDSMessage.CDSItem[] items = message.items;
        if (items == null || items.length == 0) return;

        if (!this.headerWritten) {
            String unit;
            for (CDSMessage.CDSItem item : items) {
                // Commas in a name are turned into colons so the name stays one CSV column; this
                // edits the caller's item in place.
                if (item.name.contains(",")) {
                    item.name = item.name.replaceAll(",", ":");
                }

                headerRow = StringHelper.appendStringString(new StringBuilder(headerRow == null ? "" : headerRow), item.name, ",");
                unit = item.unit;
                // An empty or null unit becomes the literal "N/A," so the unit columns stay
                // aligned with the names.
                if (TextUtils.isEmpty(unit)) {
                    unit = "N/A,";
                } else {
                    unit = StringHelper.appendStringString(new StringBuilder(), unit, ",");
                }
                unitRow = (unitRow == null ? "" : unitRow) + unit;
                headerWritten = true;
            }

            // The first message yields only these two rows; its values are not recorded.
            headerRow = "Time," + headerRow;
            rows.add(headerRow);
            unitRow = "ms," + unitRow;
            rows.add(unitRow);
        } else {
            String dataRow = "";
            for (CDSMessage.CDSItem item : items) {
                if (TextUtils.isEmpty(item.value)) {
                    // Empty values are written as N/A, again changing the caller's item.
                    item.value = "N/A";
                }

                dataRow = StringHelper.appendStringString(StringHelper.newBuilderFrom(dataRow), item.value, ",");
            }
            // The subtraction runs before the string concatenation, so a start at 10000 and a call
            // at 10250 give a row beginning "250,".
            dataRow = SystemClock.elapsedRealtime() - startTime + "," + dataRow;
            rows.add(dataRow);
        }
    }
}
