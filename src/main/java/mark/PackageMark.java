package mark;

/**
 * The identity mark of a diagnosis package, as AppCoreListener.notifyPackageMarkIdentity hands it
 * on. No caller reads a member of it.
 */
public final class PackageMark {
}
