/*
 * Process-wide singleton that starts, binds, stops and unbinds EmergencyBreadcrumbsService, and
 * lets it start only inside an emergency tracking window read from shared preferences.
 * startService starts the service if it isn't running and binds once. The connection callback
 * stores the IBreadcrumbService proxy in the service field. stopService calls stopTracking through
 * that proxy, unbinds, clears the field and then sends an intent with action "cancel". Every call
 * goes through the application context, so binding and unbinding use the same context.
 */
package za.co.melrilor.sos.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import za.co.melrilor.sos.IBreadcrumbService;
import za.co.melrilor.sos.models.EmergencyTrackingData;
import za.co.melrilor.sos.tools.AppConstants;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.SharedPrefsManager;
import za.co.melrilor.sos.tubes.ServiceParser;

public class EmergencyBreadcrumbsServiceManager {
    private static final String TAG = EmergencyBreadcrumbsServiceManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static EmergencyBreadcrumbsServiceManager instance = new EmergencyBreadcrumbsServiceManager();
    /**
     * Proxy to the bound service: set in onServiceConnected, cleared on disconnect or by
     * stopService.
     */
    private IBreadcrumbService service = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.d(TAG, "onServiceConnected");
            EmergencyBreadcrumbsServiceManager.this.service = IBreadcrumbService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG, "onServiceDisconnected");
            EmergencyBreadcrumbsServiceManager.this.service = null;
        }
    };

    public static EmergencyBreadcrumbsServiceManager getInstance() {
        return instance;
    }

    /**
     * True only once onServiceConnected has run. Between bindService and that callback it is
     * false, so a repeated startService in that gap calls bindService again with the same
     * connection.
     */
    private boolean isServiceBound()
    {
        return (service != null);
    }

    /**
     * The connection is set once at construction and never reassigned here, so this is always
     * true.
     */
    private boolean isServiceConnected() {
        return (serviceConnection != null);
    }

    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    public IBreadcrumbService getService() {
        return service;
    }

    public void startService(Context context, Intent intent) {
        if (context == null) {
            Logger.w(TAG, "Invalid context supplied.");
            return;
        }

        // Start service only if we are within the tracking duration.
        if (!isWithinTrackingDuration(context)) {
            return;
        }

        Intent serviceIntent = new Intent(context.getApplicationContext(), EmergencyBreadcrumbsService.class);
        // A null intent falls back to the explicit service intent; a supplied intent is used for
        // both starting and binding.
        if (intent == null) {
            intent = serviceIntent;
        }
        if (!EmergencyBreadcrumbsService.isEmergencyBreadcrumbsServiceRunning(context)) {
            Logger.d(TAG, "Starting service.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a service started this way must call startForeground soon after,
                // or the system stops it.
                context.getApplicationContext().startForegroundService(intent);
            } else {
                context.getApplicationContext().startService(intent);
            }

        } else {
            Logger.d(TAG, "Service already running.");
        }
        if (!isServiceBound()) {
            // BIND_WAIVE_PRIORITY keeps the binding from raising the service's process priority.
            // Without BIND_AUTO_CREATE the binding does not create the service; it connects once
            // the started service exists.
            if (context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_WAIVE_PRIORITY)) {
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
        // When the service isn't running, nothing is unbound or sent.
        if (EmergencyBreadcrumbsService.isEmergencyBreadcrumbsServiceRunning(context)) {
            if (isServiceBound()) {
                try {
                    // Runs only while a proxy is held; a RemoteException from the other process is
                    // logged and the stop sequence goes on.
                    getService().stopTracking();
                } catch (RemoteException e) {
                    Logger.e(TAG, "stopTracking", e);
                }
            } else {
                Logger.w(TAG, "Service is not bound.");
            }

            if (isServiceConnected()) {
                Logger.d(TAG, "Unbinding service.");

                try {
                    // unbindService throws when the connection was never bound; the exception is
                    // caught so the field is still cleared and the stop intent still goes out.
                    context.getApplicationContext().unbindService(getServiceConnection());
                } catch (Exception e) {
                    Logger.e(TAG, "unbindService", e);
                }
                service = null;
            } else {
                Logger.w(TAG, "Service is not connected.");
            }

            // The stop intent is sent only after the unbind, so the service is stopped by the
            // intent below and not only by losing its client.
            sendStopIntent(context);
        } else {
            Logger.d(TAG,"Service already stopped.");
        }

    }

    private void sendStopIntent(Context context) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), EmergencyBreadcrumbsService.class);
        // The service receives this through startService, with "cancel" as its action.
        serviceIntent.setAction("cancel");
        context.getApplicationContext().startService(serviceIntent);
    }

    /**
     * Example: a stored duration of 30 minutes gives 1,800,000 ms. Tracking that began 1,000,000
     * ms ago returns true; at 1,800,000 ms or more it returns false. Returns false when no
     * tracking values are stored, and uses the default duration when the key is absent.
     */
    public static boolean isWithinTrackingDuration(Context context) {
        boolean isWithin = false;
        HashMap<String, Object> data = (new SharedPrefsManager()).getEmergencyTrackingValues(context);
        if (data == null) {
            return false;
        }

        // Get duration (minutes) and convert it to milliseconds
        long defaultDuration = AppConstants.default_emergency_tracking_duration_minutes;
        long duration = data.containsKey("emergency_tracking_duration")
            ? ServiceParser.castObjectToLong(data.get("emergency_tracking_duration"))
            : defaultDuration;
        // Minutes times 60000 ms per minute.
        long expectd = duration * TimeUnit.MINUTES.toMillis(1);
        // The interval is read but plays no part in the comparison.
        ServiceParser.castObjectToLong(data.get("emergency_tracking_interval"));

        // Compare duration and start time
        long nowTime = System.currentTimeMillis();
        // Elapsed time is measured from the device time stored when tracking started.
        long startTime = EmergencyTrackingData.getInstance().getStartTrackingDeviceTime(context);
        long tracked = nowTime - startTime;
        Logger.d(TAG, "Emergency tracking duration -> (" + nowTime + " - " + startTime + " = " + tracked + ") vs " + expectd);
        // A strict less-than, so the exact limit already counts as outside the window.
        if (tracked < expectd) {
            isWithin = true;
        }

        return isWithin;
    }
}
