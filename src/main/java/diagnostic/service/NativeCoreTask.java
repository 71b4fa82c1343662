/*
 * Copies the package's entry assembly into the app's files directory and runs the copy through the
 * native core. It passes schema version 1 for SchemaV1 packages and 2 otherwise.
 */
package diagnostic.service;

import android.content.Context;
import android.text.TextUtils;

import app.files.FileUtils;

import com.draronex.diagnostic.davm.NativeCoreInterface;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.io.File;

public final class NativeCoreTask extends PackageTask {
	@Override
	public final int execute(){
	
	    Context context = this.owner.context;
		DiagnosticPackageInfo packageInfo = this.info;

       int ret = 0;
       String entryAssembly = packageInfo.getEntryAssembly();
        int schemaVersion = packageInfo.getSchema().equals("SchemaV1") ? 1 : 2;
        int coreState = NativeCoreInterface.initState;
        String path = context.getFilesDir().getAbsolutePath();
        
            int fileState = FileUtils.ZERO;

            String target = new File(entryAssembly).getName();


            // For an entry assembly at /data/pkg/entry.bin the target is the files directory plus
            // /entry.bin; path is then reused to hold the copy's result.
            target = path + "/" + target;
            path = FileUtils.copyFileCreatingParent(entryAssembly, target);
            // isEmpty covers both null and an empty string; either way run is skipped and 0 is
            // returned.
            if (!TextUtils.isEmpty(((CharSequence)path))) {
                ret = NativeCoreInterface.run(path,  schemaVersion,  0, null);
            }

        return ret;
		
    }

    public NativeCoreTask(BaseDiagnosticService owner){
        super(owner);
    }

}
