/*
 * Static helpers that build strings and StringBuilders from strings, numbers and objects, plus
 * thin wrappers that pass summed or joined arguments on to library calls such as property lookup,
 * lexer and scanner reads, bytecode writing, logging and file checks. None of them keeps state.
 * Methods that take a StringBuilder append to the caller's builder, while the others start a new
 * one. VersionInfo builds its dotted names by passing the builder from buildVersionString into
 * appendStringInt.
 */
package R;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.asm.MethodWriter;
import com.alibaba.fastjson.parser.JSONLexerBase;
import com.alibaba.fastjson.parser.JSONScanner;
import com.peldatix.JavascriptEvent;
import com.sun.mail.util.PropUtil;
import android.util.Log;

import lookup.FormatLookup;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public abstract class StringHelper {
    /**
     * The property key is the three parts joined in order, so ("a.", "b.", "c") looks up "a.b.c";
     * z is the fallback value handed to PropUtil.
     */
    public static boolean getBooleanProperty(String s1, String s2, String s3, Properties properties, boolean z) {
        return PropUtil.getBooleanProperty(properties, new StringBuilder(s1).append(s2).append(s3).toString(), z);
    }
    public static String concatTwo(String s1, String s2) {
        return new StringBuilder(s1).append(s2).toString();
    }
    public static String concatThree(String s1, String s2, String s3) {
        return s1 + s2 + s3;
    }
    public static char lexerCharAt(int i1, int i2, int i3, JSONLexerBase jSONLexerBase) {
        // The three offsets are summed before the read, so (10, 2, 1) reads position 13 of the
        // lexer's input.
        return jSONLexerBase.charAt(i1 + i2 + i3);
    }

    public static char scannerCharAt(int i1, int i2, int i3, JSONScanner jSONScanner) {
        return jSONScanner.charAt(i1 + i2 + i3);
    }
    public static int combineOffsets(int i1, int i2, int i3, int i4) {
        // Adds the first two and subtracts the last two, so (10, 5, 3, 2) gives 10.
        return i1 + i2 - i3 - i4;
    }
    public static FormatLookup appendNew(ArrayList arrayList, FormatLookup fmtLook) {
        // The given lookup is stored in the list, and a fresh empty one is returned for use as the
        // next entry to fill.
        arrayList.add(fmtLook);
        return new FormatLookup();
    }
    public static JavascriptEvent newJavascriptEvent(String code) {
        JavascriptEvent javascriptEvent = new JavascriptEvent();
        javascriptEvent.setCode(code);
        return javascriptEvent;
    }
    public static String substringRange(int endTrim, int start, String s) {
        // Keeps the text from start up to endTrim characters before the end, so ("abcdef", start
        // 1, endTrim 2) gives "bcd"; String.substring throws if start is negative or exceeds
        // length minus endTrim.
        return s.substring(start, s.length() - endTrim);
    }
    public static String concatIntLeft(int number, String s) {
        return new StringBuilder(s).append(number).toString();
    }
    public static String concatIntBoth(int number, String prefix, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix).toString();
    }
    public static String concatObject(Object obj, String s) {
        return new StringBuilder(s).append(obj).toString();
    }
    public static String concatLong(String s, long number) {
        return new StringBuilder(s).append(number).toString();
    }
    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return new StringBuilder(prefix).append(fragment).append(suffix).toString();
    }
    public static String concat(String s1, String s2) {
        return s1 + s2;
    }
    public static String concatBuilderThree(String s1, String s2, String s3) {
        return new StringBuilder(s1).append(s2).append(s3).toString();
    }
    public static String appendStringInt(StringBuilder builder, String first, int second) {
        // Appends to the caller's builder, so the builder keeps both values afterwards and the
        // returned string includes whatever it already held.
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
    public static String appendStringString(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
    public static StringBuilder buildVersionString(int first, String sep1, int second, String sep2, int third) {
        // Yields first, sep1, second, sep2 and third in that order, so (1, ".", 2, ".", 3) builds
        // "1.2.3".
        return new StringBuilder().append(first).append(sep1).append(second).append(sep2).append(third);
    }
    public static StringBuilder newBuilderIntStrings(int number, String prefix, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix);
    }
    public static StringBuilder visitMethodInsn(MethodWriter methodWriter, int num, String typeInsnNode, String mwriter, String desc) {
        methodWriter.visitMethodInsn(num, typeInsnNode, mwriter, desc);
        // The returned builder is new and empty and carries nothing from the writer call.
        return new StringBuilder();
    }
    public static StringBuilder newBuilderFrom(String s1) {
        return new StringBuilder().append(s1);
    }
    public static StringBuilder buildWithInts(String s1, int num1, String s2, int num2, String s3) {
        return new StringBuilder(s1).append(num1).append(s2).append(num2).append(s3);
    }
    public static StringBuilder newBuilderTwo(String s1, String s2) {
        return new StringBuilder().append(s1).append(s2);
    }
    public static StringBuilder newBuilderThree(String s1, String s2, String s3) {
        return new StringBuilder(s1).append(s2).append(s3);
    }
    public static StringBuilder newBuilderFour(String s1, String s2, String s3, String s4, String s5) {
        return new StringBuilder(s1).append(s2).append(s3).append(s4).append(s5);
    }
    public static void logError(Exception e, StringBuilder sb, String tag) {
        // The message is appended to the caller's builder before logging, so sb still holds it
        // afterwards; a null message appears as "null".
        sb.append(e.getMessage());
        Log.e(tag, sb.toString());
    }
    public static boolean fileExists(String s) {
        return new File(s).exists();
    }
}
