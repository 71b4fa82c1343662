/*
 * Describes one UI package update: a numeric state that picks the install route in UiUpdater, a
 * package name, and a path that holds either a file location or a download URL.
 */
package app.diagnosis.update;

import com.alibaba.fastjson.JSON;

public final class UiUpdateInfo {
    public int state;
    public String name;
    public String path;

    public UiUpdateInfo(int state) {
        this.state = state;
        this.name = "";
        this.path = "";
    }

    @Override // java.lang.Object
    public final String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Leaves name and path null, unlike the state constructor, which sets both to empty strings.
     */
    public UiUpdateInfo() {}
}
