/*
 * Provides a bound, in-process service around the fused location provider. A client binds, takes
 * this instance from LocationServiceBinder.getService, sets a LocationServiceListener and calls
 * startLocationUpdates. That call first delivers the last known location on a single-thread
 * executor, then registers locationCallback for ongoing updates on the caller's looper. Both paths
 * go through updateLocation, which drops null locations and forwards the rest to the listener.
 * stopLocationUpdates depends on startLocationUpdates having run first, since only that method
 * sets the client field.
 */
package za.co.melrilor.sos.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import za.co.melrilor.sos.tools.LocationHelper;
import za.co.melrilor.sos.tools.Logger;

public class LocationService extends Service {

    private static final String TAG = LocationService.class.getSimpleName();

    public interface LocationServiceListener {
        void onLocationUpdated(Location location);
    }

    /**
     * Holds a single listener: setting a new one replaces the old, and null stops delivery without
     * stopping updates.
     */
    private LocationServiceListener locationListener = null;

    public void setLocationListener(LocationServiceListener listener) {
        this.locationListener = listener;
    }

    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Every bind gets this same binder. It hands out a direct reference to the object, so only
     * clients in the same process can use it.
     */
    private final IBinder mBinder = new LocationServiceBinder();

    /**
     * Runs the last-location listeners off the main thread, one at a time. Because callback
     * updates arrive on another thread, the listener can be called from two threads.
     */
    private Executor locationExecutor = Executors.newSingleThreadExecutor();

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            super.onLocationResult(locationResult);

            // Only the newest fix in a batch is kept; earlier fixes delivered in the same result
            // are dropped.
            Location newLocation = locationResult.getLastLocation();
            updateLocation(newLocation);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand");
        // START_NOT_STICKY means the system does not recreate the service after killing it for
        // this start, so it lives only while bound or started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Logger.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.d(TAG, "onTrimMemory");
        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * getLastLocation can succeed with a null location when no fix is cached, so null is ignored
     * here rather than passed to the listener.
     */
    private void updateLocation(Location location) {
        if (location != null) {
            Logger.d(TAG, "updateLocation: " + location.toString());
            if (this.locationListener != null) {
                this.locationListener.onLocationUpdated(location);
            }
        }
    }

    public void startLocationUpdates() {
        Logger.d(TAG, "startLocationUpdates");
        try {
            // A new client is created on every start and replaces the previous one.
            this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // If neither fine nor coarse permission is granted, the method returns silently with
            // no updates and no log. The client has already been assigned at that point.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            LocationService service = this;
            this.fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this.locationExecutor, location -> service.updateLocation(location))
                    .addOnFailureListener(this.locationExecutor, e -> {
                        if (e instanceof ApiException) {
                            ApiException ae = (ApiException)e;
                            Logger.e(TAG, "OnFailure: " + ae.getStatusMessage());
                        } else {
                            Logger.e(TAG, "OnFailure: " + e.getMessage());
                        }
                    });

            // Updates arrive on the calling thread's looper, so this must be called from a thread
            // that has one, such as the main thread. The request settings come from
            // LocationHelper.createDefaultLocationRequest.
            this.fusedLocationClient.requestLocationUpdates(LocationHelper.createDefaultLocationRequest(), this.locationCallback, Looper.myLooper());

        } catch (Exception e) {
            // Any failure here is logged and swallowed, including a SecurityException from the
            // provider, and no updates run.
            Logger.e(TAG, "startLocationUpdates: " + e.getMessage());
        }
    }

    public void stopLocationUpdates() {
        Logger.d(TAG, "stopLocationUpdates");
        try {
            // If startLocationUpdates never ran, the client is null; the resulting exception is
            // caught and only logged.
            this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
        } catch (Exception e) {
            Logger.e(TAG, "stopLocationUpdates: " + e.getMessage());
        }
    }

}
