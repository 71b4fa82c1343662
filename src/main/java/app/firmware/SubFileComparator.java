package app.firmware;

import java.io.File;
import java.util.Comparator;

/**
 * 子文件排序比较器
 */
public final class SubFileComparator implements Comparator {
    public final int mode; // 模式

    public SubFileComparator(int mode){
        this.mode = mode;
    }
    @Override
    public final int compare(Object o1, Object o2){
        switch(mode){
            case 0: { //- 按 sort 字段排序 -
                SubFileInfo first = (SubFileInfo)o1;
                SubFileInfo second = (SubFileInfo)o2;
                // Ascending by sort.
                return first.sort - second.sort;
            }

            default: { //- 版本dir排序
                File firstDir = (File)o1;
                File secondDir = (File)o2;
                try{
                    // Descending by the number after the first character, so "v2.0" sorts before
                    // "v1.5". Equal values return 0, and unparsable names sort before all others.
                    return Float.compare(parseVersion(secondDir), parseVersion(firstDir));
                }catch(Exception e){
                    return -1;
                }

            }
        }
    }

    private static float parseVersion(File d){
        try{
            return Float.parseFloat(d.getName().substring(1));
        }catch(Exception e){
            return Float.NaN;
        }
    }
}
