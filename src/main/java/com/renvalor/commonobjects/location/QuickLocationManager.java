/*
 * Passes location fixes from the platform LocationManager to one QuickLocationListener. initialize
 * must run first: it stores the context and the LocationManager that every other call uses, and it
 * reports at once whether coarse or fine permission is held. requestUpdates subscribes to a
 * provider chosen by that permission, while getFastLocation reads cached fixes without waiting.
 */
package com.renvalor.commonobjects.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.renvalor.commoninterfaces.location.QuickLocationListener;

public class QuickLocationManager {
    public interface AccessLocationPermissionListener {
        void onAccessLocationPermissionGranted();

        void onAccessLocationPermissionDenied();
    }

    private Context context;
    private LocationManager locationManager;
    private QuickLocationListener locationListener;

    public void initialize(Context context, AccessLocationPermissionListener listener) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Either permission counts as granted. The listener hears the answer before initialize
        // returns.
        if (hasApproximateLocationPermission(context) || hasPreciseLocationPermission(context)) {
            listener.onAccessLocationPermissionGranted();
        }
        else {
            listener.onAccessLocationPermissionDenied();
        }
    }

    public void setLocationListener(QuickLocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public boolean hasApproximateLocationPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPreciseLocationPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestUpdates(final boolean singleUpdate) {
        // Fine permission selects GPS; with only coarse permission the network provider is used.
        String provider = hasPreciseLocationPermission(context) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

        // A minimum time and distance of zero ask for every fix the provider produces, delivered
        // on the main looper.
        locationManager.requestLocationUpdates(provider, 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (singleUpdate) {
                    // Unregisters this request after its first fix.
                    locationManager.removeUpdates(this);
                }
                // The listener is read when each fix arrives, so one set after requestUpdates
                // still gets fixes; with none set they are dropped.
                if (locationListener != null) {
                    locationListener.onLocationChanged(location);
                }
            }
        }, Looper.getMainLooper());
    }

    // The newest last known fix of the enabled providers, or null when there is none.
    public Location getFastLocation() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the fix with the larger timestamp: fixes at 1000 ms and 2500 ms give the 2500
            // ms one.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
