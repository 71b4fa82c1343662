/*
 * Runnable that calls a subclass's execute on behalf of a diagnostic service, only while that
 * service reports running.
 */
package diagnostic.service;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

public abstract class PackageTask implements Runnable {
    public final DiagnosticPackageInfo info;

    public final BaseDiagnosticService owner;



    public PackageTask(BaseDiagnosticService owner) {
        this.owner = owner;
        // Reads owner.packageInfo at construction, so the owner must have assigned it first.
        this.info = owner.packageInfo;
    }


    @Override
    public final void run() {
        long threadId = Thread.currentThread().getId();
        // Skips execute while the owner is not running.
        if(this.owner.running.get()) {
            try {
                // The return value of execute is discarded, and any Exception is printed rather
                // than thrown to the executor.
                this.execute();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    
    public abstract int execute();

}
