/*
 * Callback that QuickLocationManager calls with each location fix it receives.
 */
package com.renvalor.commoninterfaces.location;

import android.location.Location;

public interface QuickLocationListener {
    void onLocationChanged(Location location);
}
