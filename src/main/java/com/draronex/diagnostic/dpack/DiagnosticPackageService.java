/*
 * Android service that takes its culture from the stored user profile, falling back to "en-US". On
 * creation it builds a DiagnosticPackageServiceImpl as its binder, passing that culture and the
 * base class's registries. On destruction it stops the installer and the worker threads before
 * dropping the implementation.
 */
package com.draronex.diagnostic.dpack;

import android.text.TextUtils;

import com.draronex.diagnostic.framework.AIDLService;
import com.draronex.diagnostic.framework.AppContextProvider;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStore;

public class DiagnosticPackageService extends AIDLService {

    public DiagnosticPackageServiceImpl serviceImpl;
    public String culture;


    public DiagnosticPackageService(){
        culture = "en-US";
        ApplicationProfile profile = ApplicationProfileStore.getApplicationProfile(AppContextProvider.getContext(), true);
        if(profile != null && profile.getUserProfile() != null && !TextUtils.isEmpty(profile.getUserProfile().getCulture())){
            culture = profile.getUserProfile().getCulture();
        }
        super.stopOnUnbind = true;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Keeps an existing implementation, so the binder already handed out stays the same
        // object.
        if(this.serviceImpl == null) {
            super.binder = this.serviceImpl = new DiagnosticPackageServiceImpl(this, this.culture, super.clientRegistry, super.serviceRegistry, processor);
        }
    }

    @Override
    public final void onDestroy(){
        try {
            // The installer is the process-wide PackageInstaller.instance, so stopping it affects
            // every impl that shares it. Any exception, including a null serviceImpl when onCreate
            // never ran, is only printed, so the field is still cleared and super.onDestroy still
            // runs.
            this.serviceImpl.getPackageInstaller().stop();
            this.serviceImpl.executors.shutdownGracefully();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        this.serviceImpl = null;
        super.onDestroy();
    }
}
