package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.content.Context;

import app.service.NotificationConverter;
import app.service.ServiceClient;
import app.service.ServiceClientListener;

/**
 * Binder client of the diagnostic package service; its notifications arrive as
 * DiagnosticPackageServiceNotification JSON.
 */
public class PackageServiceClient extends ServiceClient {

    /**
     * Reads the JSON the package service sends back.
     */
    public static final NotificationConverter MODE = new NotificationConverter() {
        @Override
        public DiagnosticPackageServiceNotification convertFromJSON(String jsonData) {
            return DiagnosticPackageServiceNotification.parseJson(jsonData);
        }
    };

    public PackageServiceClient(Context context, String serviceAction, ServiceClientListener listener, NotificationConverter converter) {
        super(context, serviceAction, listener, converter);
    }
}
