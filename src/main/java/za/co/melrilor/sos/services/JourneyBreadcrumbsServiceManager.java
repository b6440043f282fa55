/*
 * Keeps one process-wide manager that starts the journey breadcrumb service and binds to it,
 * holding the IBreadcrumbService proxy in a field that the connection callbacks and the stop path
 * both write. startService starts the service only if JourneyBreadcrumbsService says it is not
 * running, using a foreground start on Android O and later, and then binds unless a proxy is
 * already held. stopService runs only while the service is running: it asks the proxy to stop
 * tracking, unbinds, clears the proxy and then sends a "cancel" action intent. getService returns
 * null until onServiceConnected has run, because binding completes asynchronously.
 */
package za.co.melrilor.sos.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import za.co.melrilor.sos.IBreadcrumbService;
import za.co.melrilor.sos.tools.Logger;

public class JourneyBreadcrumbsServiceManager {

    private static final String TAG = JourneyBreadcrumbsServiceManager.class.getSimpleName();

    /**
     * Created eagerly, so every caller, including OnAlarmReceiver, shares this one proxy and one
     * connection.
     */
    private static JourneyBreadcrumbsServiceManager instance = new JourneyBreadcrumbsServiceManager();

    public static JourneyBreadcrumbsServiceManager getInstance() {
        return instance;
    }

    // Breadcrumb service instance and connection
    private IBreadcrumbService service = null;
    /**
     * The platform calls these on the main thread after bindService. onServiceConnected wraps the
     * raw binder as the AIDL proxy. onServiceDisconnected drops it if the service's process dies,
     * so getService can become null at any time after that.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.d(TAG, "onServiceConnected");

            service = IBreadcrumbService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.d(TAG, "onServiceDisconnected");

            service = null;
        }
    };

    // Connection and service status methods
    private boolean isServiceBound() {
        // Bound here means a proxy has arrived, not merely that bindService was called. A second
        // startService before onServiceConnected therefore calls bindService again.
        return this.service != null;
    }

    private boolean isServiceConnected() {
        return this.serviceConnection != null;
    }

    // Service and connection accessors
    public ServiceConnection getServiceConnection() {
        return this.serviceConnection;
    }

    public IBreadcrumbService getService() { return this.service; }

    public void startService(Context context, Intent serviceIntent) {
        if (context == null) {
            Logger.w(TAG, "Invalid context supplied.");
            return;
        }

        // This explicit intent is used only when the caller passes null, as OnAlarmReceiver does.
        // A caller-supplied intent is used as given for both the start and the bind.
        Intent tempIntent = new Intent(context.getApplicationContext(), JourneyBreadcrumbsService.class);
        if (serviceIntent == null) {
            serviceIntent = tempIntent;
        }

        if (!JourneyBreadcrumbsService.isJourneyBreadcrumbsServiceRunning(context)) {
            Logger.d(TAG, "Starting service.");
            // From Android O on, the platform expects a service started this way to call
            // startForeground within a few seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getApplicationContext().startForegroundService(serviceIntent);
            } else {
                context.getApplicationContext().startService(serviceIntent);
            }
        } else {
            Logger.d(TAG, "Service already running.");
        }

        // Bind to the service
        if (!isServiceBound()) {
            // The application context lets the binding outlive any calling activity, and
            // BIND_NOT_FOREGROUND keeps the binding from raising the service to foreground
            // priority. A true result only means the request was accepted; the proxy arrives
            // later.
            boolean serviceBindSuccess = context.getApplicationContext().bindService(serviceIntent,
                    this.serviceConnection, Context.BIND_NOT_FOREGROUND);

            if (serviceBindSuccess) {
                Logger.d(TAG, "Binding to service.");
            } else {
                Logger.d(TAG, "Could not bind to service.");
            }
        } else {
            Logger.d(TAG, "Service is already bound.");
        }

    }

    public void stopService(Context context) {
        if (context == null) {
            Logger.w(TAG, "Invalid context supplied.");
            return;
        }

        if (JourneyBreadcrumbsService.isJourneyBreadcrumbsServiceRunning(context)) {
            if (isServiceBound()) {
                try {
                    // This is a binder call into the service. A RemoteException is logged, and the
                    // unbind and cancel steps still run.
                    this.getService().stopTracking();
                } catch (RemoteException e) {
                    Logger.e(TAG, "stopTracking", e);
                }
            } else {
                Logger.w(TAG, "Service is not bound.");
            }

            if (isServiceConnected()) {
                Logger.d(TAG, "Unbinding service.");
                try {
                    // unbindService throws IllegalArgumentException when this connection is not
                    // registered, for example after a failed bind. The catch lets the stop
                    // sequence continue.
                    context.getApplicationContext().unbindService(this.getServiceConnection());
                } catch (Exception e) {
                    Logger.e(TAG, "unbindService", e);
                }
                // Cleared by hand because an explicit unbind does not trigger
                // onServiceDisconnected. Without this, isServiceBound would stay true and the next
                // startService would skip binding.
                this.service = null;
            } else {
                Logger.w(TAG, "Service is not connected.");
            }

            this.sendStopIntent(context);
        } else {
            Logger.d(TAG, "Service already stopped.");
        }
    }

    /**
     * The service receives the "cancel" action through a plain startService on every API level,
     * not through startForegroundService.
     */
    private void sendStopIntent(Context context) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), JourneyBreadcrumbsService.class);
        serviceIntent.setAction("cancel");

        context.getApplicationContext().startService(serviceIntent);
    }

}
