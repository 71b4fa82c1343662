package app.packages;

import app.mireza.PackageStatus;

/**
 * Told of an installed app package being added, removed, replaced, changed or restarted.
 */
public interface PackageListener {
    void onPackageEvent(PackageStatus status);
}
