package com.draronex.diagnostic.framework;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

public final class DataUtils {

    // 释放资源
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Case labels mix country and language codes because getCountryCode yields the language for
     * most locales: "ja-JP" -> "JA" -> "SHIFT_JIS". Anything unmatched gets CP1252.
     */
    public static String getCharsetForLocale(String locale) {
        String country = getCountryCode(locale);
        switch (country) {
            case "CN":
            case "HK":
                return "GBK";
            case "HU":
            case "PL":
            case "CS":
            case "RO":
                return "CP1250";
            case "RU":
            case "SR":
                return "CP1251";
            case "TR":
                return "CP1254";
            case "AR":
            case "FA":
                return "CP1256";
            case "EL":
                return "CP1253";
            case "JA":
                return "SHIFT_JIS";
            case "KO":
                return "EUC-KR";
            case "TW":
                return "BIG5-HKSCS";
            case "TH":
                return "ISO-8859-11";
            case "VN":
                return "UTF-8";
            default:
                return "CP1252";
        }
    }

    /**
     * Only CN, HK and TW regions are kept; others give the upper-cased language, e.g. "pt-BR" ->
     * "PT", "de" -> "DE". A dash must be followed by text.
     */
    public static String getCountryCode(String locale) {
        if (locale.indexOf("-") > 0) {
            String[] tmp = locale.split("-");
            switch (tmp[1].toLowerCase(Locale.ENGLISH)) {
                case "cn":
                    return "CN";
                case "hk":
                    return "HK";
                case "tw":
                    return "TW";
            }
            return tmp[0].toUpperCase(Locale.ENGLISH);
        } else {
            return locale.toUpperCase(Locale.ENGLISH);
        }
    }

    /**
     * Null or empty input is returned unchanged. Pass one turns control bytes other than tab, LF
     * and CR into spaces, and 0x7F too. Pass two escapes CR, LF, tab, quote and backslash, e.g.
     * a"b -> a\"b.
     */
    public static String escapeString(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        String result;
        if (TextUtils.isEmpty(str)) {
            result = "";
        } else {
            byte[] bytes = str.getBytes();
            byte[] decodeBytes = new byte[bytes.length];
            // byte is signed, so 0x80-0xFF are negative and pass through untouched; multibyte
            // characters keep their bytes.
            for (int i = 0; i < decodeBytes.length; i++) {
                byte b = bytes[i];
                if (b == 0x09 || b == 0x0A || b == 0x0D) {

                } else if ((b >= 0) && (b <= 0x1F)) {
                    b = 0x20;
                } else if ((b >= 0x7F)) {
                    b = 0x20;
                }
                decodeBytes[i] = b;
            }
            result = new String(decodeBytes);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c == '\r') {
                builder.append("\\r");
            } else if (c == '\n') {
                builder.append("\\n");
            } else if (c == '\t') {
                builder.append("\\t");
            } else if (c == '\f') {
                builder.append("\\f");
            } else if (c == '\"') {
                builder.append("\\\"");
            } else if (c == 0x00) {
                builder.append("\\0");
            } else if (c == '\\') {
                builder.append("\\\\");
            } else if (c == 0x01) {
                builder.append("");
            } else if (c == 0x02) {
                builder.append("");
            } else if (c == 0x03) {
                builder.append("");
            } else if (c == 0x04) {
                builder.append("");
            } else if (c == 0x05) {
                builder.append("");
            } else if (c == 0x06) {
                builder.append("");
            } else if (c == 0x07) {
                builder.append("");
            } else if (c == 0x08) {
                builder.append("");
            } else if (c == 0x09) {
                builder.append("");
            } else if (c == 0x0B) {
                builder.append("");
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * "ZH-cn" -> "zh-CN"; bare "cn", "hk", "tw" get a zh prefix, and "en" becomes "en-US". Only
     * the first two parts survive: "zh-Hant-TW" -> "zh-HANT".
     */
    public static String normalizeLocale(String locale) {
        if (locale.indexOf("-") > 0) {
            String[] tmp = locale.split("-");
            return tmp[0].toLowerCase(Locale.ENGLISH) + "-" + tmp[1].toUpperCase(Locale.ENGLISH);
        } else {
            switch (locale.toLowerCase(Locale.ENGLISH)) {
                case "cn":
                    return "zh-CN";
                case "en":
                    return "en-US";
                case "hk":
                    return "zh-HK";
                case "tw":
                    return "zh-TW";
            }
            return locale.toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * A null date gives null; an empty or null format falls back to "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDate(String format, Date date) {
        if (date == null) {
            return null;
        }
        if (TextUtils.isEmpty(format)) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        return DateFormatter.createFormat(format).format(date);
    }

    public static String removeNewlines(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        String temp = str.replaceAll("\\r", "");
        if (TextUtils.isEmpty(temp)) {
            return temp;
        }
        return temp.replaceAll("\\n", "");
    }

    /**
     * "0A1F" -> {0x0A, 0x1F}. Empty or odd-length input gives null. Non-hex characters are not
     * rejected: Character.digit returns -1 and that enters the sum.
     */
    public static byte[] hexToBytes(String str) {
        if (TextUtils.isEmpty(str))
            return null;
        if (str.length() % 2 > 0)
            return null;
        byte[] output = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            output[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return output;
    }

    /**
     * Big-endian: 0x1234 -> {0x12, 0x34}; the masks drop sign extension, so (short) -2 -> {0xFF,
     * 0xFE}.
     */
    public static byte[] shortToBytes(short data) {
        byte b[] = new byte[2];
        b[0] = (byte) ((data & 0xff00) >> 8);
        b[1] = (byte) (data & 0xff);
        return b;
    }

    /**
     * Encodes only the first size bytes; size 2 of {0x0A, 0xFF} -> "0AFF".
     */
    public static final String bytesToHex(int size, byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(size * 2);
        for (int i = 0; i < size; i++) {
            builder.append(String.format(Locale.ENGLISH, "%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    public static final String bytesToHexUpper(byte[] bytes) {
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // toHexString drops the leading zero, so values below 0x10 are padded: 0x0A -> "0A".
            if (b < 0x10) {
                ret.append('0');
            }
            ret.append(Integer.toHexString(b));
        }
        return ret.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * True if getprop or Build.CPU_ABI mentions arm64-v8a. x86 is tested first. Any failure,
     * including a null line, leaves Build.CPU_ABI alone to decide.
     */
    public static final boolean isArm64() {
        String cpuAbi = "unknow";
        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine().toLowerCase(Locale.ENGLISH);
            if (line.contains("x86")) {
                cpuAbi = "x86";
            } else if (line.contains("armeabi-v7a")) {
                cpuAbi = "armeabi-v7a";
            } else if (line.contains("arm64-v8a")) {
                cpuAbi = "arm64-v8a";
            } else {
                cpuAbi = "armeabi";
            }
            reader.close();
        } catch (Exception ex) {
            cpuAbi = "unknow";
        } finally {
            closeQuietly(reader);
            if (process != null) {
                process.destroy();
            }
        }
        String ret = Build.CPU_ABI.toLowerCase(Locale.ENGLISH);
        return "arm64-v8a".equals(cpuAbi) || ret.contains("arm64-v8a");

    }

    public static String ipToString(long ip) {
        StringBuffer buff = new StringBuffer();
        buff.append((ip >>> 24)).append(".");
        buff.append((ip & 0xFFFFFF) >>> 16).append(".");
        buff.append((ip & 0xFFFF) >>> 8).append(".");
        buff.append(ip & 0xFF);
        return buff.toString();
    }

    /**
     * Empty input never matches. A bare code matches when it is a prefix or normalizes to the
     * other: "en" vs "en-GB" and "cn" vs "zh-CN" are true.
     */
    public static boolean isSameLocale(String locale1, String locale2) {
        if (TextUtils.isEmpty(locale1) || TextUtils.isEmpty(locale2)) {
            return false;
        }
        if (locale1.indexOf("-") > 0) {
            if (locale2.indexOf("-") > 0) {
                return locale1.equalsIgnoreCase(locale2);
            } else {
                return (locale1.toLowerCase(Locale.ENGLISH).startsWith(locale2.toLowerCase()))
                        || locale1.equalsIgnoreCase(normalizeLocale(locale2));
            }
        } else {
            if (locale2.indexOf("-") > 0) {
                return (locale2.toLowerCase(Locale.ENGLISH).startsWith(locale1.toLowerCase()))
                        || locale2.equalsIgnoreCase(normalizeLocale(locale1));
            } else {
                return locale1.equalsIgnoreCase(locale2);
            }
        }
    }

    /**
     * Returns -1, 0 or 1, comparing dot segments numerically. Missing or empty segments count as
     * 0, so "1.2" equals "1.2.0" and "1.10" > "1.9". Non-numeric segments throw
     * NumberFormatException.
     */
    public static int compareVersions(String v1, String v2) {
        if (TextUtils.isEmpty(v1) && TextUtils.isEmpty(v2)) {
            return 0;
        }
        if (TextUtils.isEmpty(v1)) {
            return -1;
        }
        if (TextUtils.isEmpty(v2)) {
            return 1;
        }
        String[] version1 = v1.split("\\.");
        String[] version2 = v2.split("\\.");
        String[] versionArr = version2.length > version1.length ? version2 : version1;
        for (int i = 0; i < versionArr.length; i++) {
            int v1Code1 = 0;
            int v2Code2 = 0;
            if (version1.length > i) {
                if (TextUtils.isEmpty(version1[i])) {
                    version1[i] = "0";
                }
                if ((version1[i].length() > 1) && (version1[i].startsWith("0"))) {
                    version1[i] = version1[i].substring(1);
                }
                v1Code1 = Integer.valueOf(version1[i]);
            }
            if (version2.length > i) {
                if (TextUtils.isEmpty(version2[i])) {
                    version2[i] = "0";
                }
                if ((version2[i].length() > 1) && (version2[i].startsWith("0"))) {
                    version2[i] = version2[i].substring(1);
                }
                v2Code2 = Integer.valueOf(version2[i]);
            }
            if (v1Code1 != v2Code2) {
                if (v1Code1 > v2Code2) {
                    return 1;
                } else {
                    return -1;
                }
            } else if (i == (versionArr.length - 1)) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Interrupts and negative values are caught and printed; the interrupt flag stays cleared.
     */
    public static void sleepQuietly(int sleep) {
        try {
            Thread.sleep(sleep);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
