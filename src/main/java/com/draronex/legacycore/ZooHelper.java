/*
 * Decides from a model string and a VCI type number whether zoo is needed, by checking the type
 * against fixed lists. modelSupportZoo upper-cases the model and picks a helper. Every branch it
 * reaches ends in commonModelNeedZoo except the one that uses st100ModelNeedZoo, so only that
 * branch can answer differently for the same type.
 */
package com.draronex.legacycore;

public class ZooHelper {
    /**
     * @param model   车型
     * @param vciType vci type
     * @return true 需要zoo
     */
    public static boolean modelSupportZoo(String model, int vciType) {
        // The model must not be null, because toUpperCase is called on it. Matching ignores case,
        // so a lower-case spelling of a listed name takes the same branch.
        boolean needed;
        if (model.toUpperCase().equals("GT")
                || model.toUpperCase().equals("G2T")
                || model.toUpperCase().equals("NITRO")
                || model.toUpperCase().equals("NITROHDT")) {
            needed = gtAndNitroModelNeedZoo(vciType);
        } else if (model.toUpperCase().equals("ST100")) {
            needed = st100ModelNeedZoo(vciType);
        } else if (model.toUpperCase().equals("H6ELITE")) {
            needed = h6eliteModelNeedZoo(vciType);
        } else {
            //check zoo needed by vci types.
            needed = commonModelNeedZoo(vciType);
        }
        return needed;
    }

    /**
     * Whether GT and Nitro models need zoo.
     *
     * @param vciType vci type
     * @return true if needed
     */
    private static boolean gtAndNitroModelNeedZoo(int vciType) {
        // Delegates unchanged, so this branch gives the same answer as commonModelNeedZoo.
        return commonModelNeedZoo(vciType);
    }

    private static boolean h6ProMasterModelNeedZoo(int vciType) {
        return commonModelNeedZoo(vciType);
    }

    private static boolean h6eliteModelNeedZoo(int vciType) {
        return commonModelNeedZoo(vciType);
    }

    private static boolean ps70proenModelNeedZoo(int vciType) {
        return st100ModelNeedZoo(vciType);
    }

    /**
     * True when the type is in any of the four switches, checked in turn. For example, 75 matches
     * the second switch, while 134 and 141 match none and give false.
     */
    private static boolean commonModelNeedZoo(int vciType) {
        switch (vciType) {
            case 56:
            case 58:
            case 60:
            case 64:
            case 92:
            case 112:
            case 122:
            case 124:
            case 126:
            case 142:
            case 145:
            case 154:
            case 156:
            case 157:
                return true;
            default:
                break;
        }

        switch (vciType) {
            case 74:
            case 75:
            case 76:
                return true;
            default:
                break;
        }

        switch (vciType) {
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
                return true;
            default:
                break;
        }

        switch (vciType) {
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
                return true;
            default:
                break;
        }
        // Types outside all four lists are false, including 0, which initializeVCI assigns when
        // the type string is empty.
        return false;
    }

    private static boolean h6DProModelNeedZoo(int vciType) {
        switch (vciType) {
            case 56:
            case 58:
            case 60:
            case 64:
            case 74:
            case 76:
            case 92:
            case 122:
            case 124:
            case 135:
            case 136:
            case 137:
            case 138:
            case 140:
            case 142:
            case 154:
            case 156:
            case 157:
                return true;
            default:
                break;
        }
        return false;
    }

    private static boolean h6ModelNeedZoo(int vciType) {
        switch (vciType) {
            case 56:
            case 58:
            case 60:
            case 64:
            case 92:
            case 156:
            case 157:
                return true;
            default:
                break;
        }
        switch (vciType) {
            case 74:
            case 75:
            case 76:
                return true;
            default:
                break;
        }
        switch (vciType) {
            case 129:
            case 130:
            case 131:
                return true;
            default:
                break;
        }
        return false;
    }

    private static boolean h6ProModelNeedZoo(int vciType) {
        if (vciType == 56
                || vciType == 58
                || vciType == 60
                || vciType == 64
                || vciType == 76
                || vciType == 92
                || vciType == 124
                || vciType == 129
                || vciType == 130
                ) {
            return true;
        }
        return false;
    }

    /**
     * A shorter list than commonModelNeedZoo: 74 is true for other models but false here, while
     * 131 is true in both.
     */
    private static boolean st100ModelNeedZoo(int vciType) {
        if (vciType == 56
                || vciType == 58
                || vciType == 60
                || vciType == 64
                || vciType == 76
                || vciType == 92
                || vciType == 131
                ) {
            return true;
        }
        return false;
    }
}
