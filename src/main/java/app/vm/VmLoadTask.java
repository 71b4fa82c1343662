/*
 * Loads the native diagnostic library from the folder that holds the package's entry assembly,
 * returning 0 on success and 1 when no entry assembly is set or the load fails.
 */
package app.vm;

import diagnostic.service.BaseDiagnosticService;
import diagnostic.service.PackageTask;

import android.text.TextUtils;

import com.ralmezo.platform.MyExport;

import app.comm.PackageLoader;

import java.io.File;

public final class VmLoadTask extends PackageTask {
    public VmV1Runner owner2;
    public PackageLoader environment;

    @Override
    public final int execute() {
        final String entryAssembly = environment.packageInfo.getEntryAssembly();
        if (TextUtils.isEmpty(entryAssembly)) {
            return 1;
        } else {
            File entryFile = new File(entryAssembly);
            // The path passed in ends with a slash, so /data/pkg/main.bin gives /data/pkg/; any
            // exception from the failure report is swallowed so that 1 is still returned.
            if (!MyExport.loadDynamic(entryFile.getParent() + "/")) {
                if (owner2 != null) {
                    try {
                        owner2.reportNativeFailure();
                    } catch (Exception ignored) {
                    }
                }

                return 1;
            } else {
                return 0;
            }
        }
    }


    public VmLoadTask(BaseDiagnosticService owner) {
        super(owner);
    }
}
