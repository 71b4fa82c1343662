package com.ralmezo.platform;

/**
 * Told by MyExport (through the PackageLoader environment) about the native diagnosis library:
 * a message ready to read, the dynamic library closed, and VCI / Zoo firmware download progress.
 */
public interface DiagnosisNativeCallback {
    void onNativeMessagePrepared();

    void onCloseDynamicLibraryCompleted();

    void onVCIFirmwareUpgradeProgressChanged(int progress);

    void onZooFirmwareUpgradeProgressChanged(int progress);
}
