package common;

/**
 * What the update list asks the upgrade cloud for.
 */
public final class UpdatePolicy {

    private UpdatePolicy() {
    }

    /**
     * Whether packages whose validity ended are listed too: they are not, the expiry of a package
     * stays in force.
     */
    public static boolean allowPreOutOfDate() {
        return false;
    }
}
