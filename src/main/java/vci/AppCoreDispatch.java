package vci;

import com.draronex.legacycore.ZooHelper;

/**
 * Tells from the VCI type alone whether the diagnosis needs the activated core (the zoo
 * firmware): the common type list of ZooHelper, which a model outside its named ones takes.
 */
public final class AppCoreDispatch {
    public static boolean isActivateCoreType(int vciType) {
        return ZooHelper.modelSupportZoo("", vciType);
    }
}
