/*
 * Wraps LocationManager as a listener that keeps only the latest location reported by any
 * provider. beginUpdates and endUpdates must be paired, and the getters return whatever arrived
 * last.
 */
package cm.chatbot;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The device's position from LocationManager, kept up to date between beginUpdates and endUpdates.
 * Until the first fix, latitude and longitude are 0.
 */
public class SimpleLocation implements LocationListener {
    private LocationManager locationManager;
    private Location position;

    public SimpleLocation(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Either GPS or network being switched on is enough for true.
     */
    public boolean hasLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void openSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Listens to every enabled provider that the app may use.
     */
    public void beginUpdates() {
        for (String provider : locationManager.getProviders(true)) {
            // Each enabled provider reports at most every 10000 ms, and the minimum distance of 0
            // means any movement counts.
            locationManager.requestLocationUpdates(provider, 10000, 0, this);
        }
    }

    public void endUpdates() {
        // A single call drops every provider's registration, since all of them use this same
        // listener.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any provider may overwrite the stored value, so a network reading can replace a GPS one.
        position = location;
    }

    public double getLatitude() {
        return position == null ? 0 : position.getLatitude();
    }

    public double getLongitude() {
        return position == null ? 0 : position.getLongitude();
    }
}
