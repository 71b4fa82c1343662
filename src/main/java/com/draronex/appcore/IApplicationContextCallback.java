/*
 * Joins all the listener and callback interfaces that the application context reports through into
 * a single type, so one object can receive every event. These include session, profile sync, app
 * and package updates, service client notices, the legacy VCI device, Bluetooth, location, battery
 * and screen events. It adds no methods of its own, so an implementer must supply every method the
 * extended interfaces declare.
 */
package com.draronex.appcore;

import com.draronex.appcore.app.IAppDownloadAndInstallListener;
import com.draronex.appcore.battery.IElectricQuantityListion;
import com.draronex.appcore.device.attribute.ScreenShineListion;
import com.draronex.appcore.diagnosis.IDiagnosticToFrontEndCallback;
import com.draronex.appcore.bralevia.IECUDataManagerEventListener;
import com.draronex.appcore.ibm.IDMManager;
import com.draronex.appcore.localpack.LocalPackageManager;
import com.draronex.appcore.session.ApplicationUpdater;
import com.draronex.appcore.session.DiagnosticPackageUpdater;
import com.draronex.appcore.session.LocationReporter;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.appcore.session.ProfileSyncManager;
import com.draronex.appcore.session.SessionManager;
import com.draronex.appcore.session.UIPackageUpdater;
import com.draronex.appcore.vdi.IBindVdiResult;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageManagerCallbacks;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.IDummyServiceClientNotify;
import com.draronex.legacycore.LegacyVCIDevice;

public interface IApplicationContextCallback extends
		SessionManager.ISessionManagerCallback,
		ProfileSyncManager.IProfileSyncCallback,
		ApplicationUpdater.IApplicationUpdaterCallback,
		UIPackageUpdater.IUIPackageUpdaterCallback,
		DiagnosticPackageUpdater.IDiagnosticPackageUpdaterCallback,
		IDiagnosticPackageManagerCallbacks,

		IServiceClientNotify,
		IDummyServiceClientNotify,

		DiagnosticPackageUpdaterManager.IDiagnosticPackageUpdaterManagerCallback,

		LegacyVCIDevice.ILegacyVCIDeviceCallback,
		IDiagnosticToFrontEndCallback,
		MaintainDocManager.IMaintainDocCallback,
		IAppDownloadAndInstallListener,
		LocalPackageManager.ILocalPackageManageListener,
		BluetoothWatcher.IBluetoothStateListener,
		LocationReporter.IReportLocationCallback,
		IECUDataManagerEventListener,
		IElectricQuantityListion,
		IDMManager.INoticeQueryIbm,
		IBindVdiResult,
        ScreenShineListion{

		
}
