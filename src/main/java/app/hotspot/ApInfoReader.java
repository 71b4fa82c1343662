/*
 * Reads a fixed /proc access-point info file and returns the part of its first "SSID=" line after
 * the dash. It returns "" when the file is absent, when no such line exists, or when that line
 * does not split into exactly two parts.
 */
package app.hotspot;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ApInfoReader {

    public static String readHotspotSerial() {
        String TAG = "BocshFileUtils";
        File file = new File("/proc/net/rtl8188eu/wlan1/ap_info");
        // A missing file returns "" before any stream is opened.
        if (!file.exists()) {
            return "";
        }
        String result = "";
        try {
            InputStream instream = new FileInputStream(file);
            InputStreamReader inputReader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputReader);
            String line;
            try {
                while ((line = buffreader.readLine()) != null) {
                    if (line.startsWith("SSID=")) {
                        result = line;
                        // Only the first SSID line counts.
                        break;
                    }
                }
            } finally {
                buffreader.close();
                inputReader.close();
                instream.close();
            }
            // the serial number is the part of the SSID after the "-"
            if (!TextUtils.isEmpty(result) && result.contains("-")) {
                String[] strs = result.split("-");
                // Example: "SSID=AP-1234" splits into ["SSID=AP", "1234"] and yields "1234", while
                // "SSID=A-B-C" gives three parts and yields "".
                if (strs != null && strs.length == 2) {
                    result = strs[1];
                    Log.d(TAG, "当前的热点序列号:" + result);
                } else {
                    result = "";
                }
            } else {
                result = "";
            }
        } catch (FileNotFoundException e) {
            Log.d("TestFile", "The File doesn't not exist.");
        } catch (IOException e) {
            Log.d("TestFile", e.getMessage());
        }
        return result;
    }
}
