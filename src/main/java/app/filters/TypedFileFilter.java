/*
 * File filter whose test is picked by a mode fixed at construction. Modes 0 and 3 share the same
 * directory test, and any mode outside 0 to 6 accepts only directories named v followed by a
 * number.
 */
package app.filters;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;
import java.util.regex.Pattern;

public final class TypedFileFilter implements FileFilter {
    public final int mode; // 模式

    public TypedFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File file) {
        switch (mode) {

            case 0:
                // 仅目录
                return file.isDirectory();

            case 1:
                // 仅zip (*.zip)
                return file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith(".zip");

            case 2:
                // 非文件，且名称中含下划线
                return !file.isFile() && file.getName().indexOf("_") > 0;

            case 3:
                // 仅子目录
                return file.isDirectory();

            case 4:
                // 仅以 v 开头的目录
                return file.isDirectory() && file.getName().toLowerCase(Locale.ENGLISH).startsWith("v");

            case 5:
                // 仅名称为数字的非文件
                return !file.isFile() && Pattern.compile("[0-9]*").matcher(file.getName()).matches();

            case 6:
                // 仅非文件
                return !file.isFile();

            default:
                // 仅 v 加版本号格式的目录
                if (file.isDirectory() && file.getName().toLowerCase(Locale.ENGLISH).startsWith("v")) {
                    try {
                        // Only the text after the leading v is parsed: v1.5 passes, while vbeta
                        // throws and is rejected after its trace is printed.
                        Float.parseFloat(file.getName().substring(1));
                        return true;
                    } catch (Exception e) {
                        // 捕获异常
                        e.printStackTrace();
                        return false;
                    }

                } else {
                    return false;
                }

        }
    }
}
