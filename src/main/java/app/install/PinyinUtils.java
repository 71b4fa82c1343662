package app.install;

import android.icu.text.Transliterator;
import android.text.TextUtils;

/**
 * Chinese text to pinyin for package search keywords: each Han character becomes its toneless
 * syllable, the syllables joined by separator; other characters are kept as they are.
 */
public final class PinyinUtils {
    private static Transliterator transliterator;

    private static synchronized Transliterator get() {
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator;
    }

    public static String toPinyin(String text, String separator) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        Transliterator t = get();
        StringBuilder sb = new StringBuilder();
        boolean lastWasHan = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            boolean han = Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
            if (han) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(t.transliterate(ch).trim());
            } else {
                if (lastWasHan) {
                    sb.append(separator);
                }
                sb.append(ch);
            }
            lastWasHan = han;
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
