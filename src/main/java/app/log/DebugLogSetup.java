/*
 * Holds one shared debug writer, built once in the static initializer the first time the class is
 * touched. The build reads the application context from AppContextProvider.
 */
package app.log;

import com.draronex.diagnostic.framework.AppContextProvider;

import diagnostic.service.ServiceNotifier;

import java.io.File;

public abstract class DebugLogSetup {
    public static final ServiceNotifier debugWriter;

    static {
        ServiceNotifier writer = new ServiceNotifier(9);
        File debugFile = new File(AppContextProvider.getContext().getExternalFilesDir(null) + File.separator + "Diagnosis" + File.separator + "debug.txt");
        debugFile.exists();

        debugWriter = writer;
    }

}
