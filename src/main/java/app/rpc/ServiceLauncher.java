/*
 * Adds no behavior to the service client: construction forwards context, string, listener and
 * converter unchanged to the superclass, while one static notifier is created at class
 * initialization and shared across all instances.
 */
package app.rpc;

import diagnostic.service.ServiceNotifier;

import android.content.Context;

import app.service.NotificationConverter;
import app.service.ServiceClient;
import app.service.ServiceClientListener;

public final class ServiceLauncher
  extends ServiceClient
{
  public static final ServiceNotifier pool = new ServiceNotifier(12);
  
  public ServiceLauncher(Context paramContext, String paramString, ServiceClientListener paramServiceClientListener, NotificationConverter paramNotificationConverter)
  {
    super(paramContext, paramString, paramServiceClientListener, paramNotificationConverter);
  }
}
