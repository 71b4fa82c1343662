/*
 * Contract for a fix that PatchManager runs against MainActivity at its stage.
 */
package patch;

import com.peldatix.MainActivity;

public interface Patch {

    //补丁所作用的阶段
    PatchStage getStage();

    //执行补丁
    void apply(MainActivity mainActivity);
}
