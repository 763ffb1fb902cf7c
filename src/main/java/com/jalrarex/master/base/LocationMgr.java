/*
 * One shared instance looks up a single position on request. getLoc checks the location
 * permission, takes the newest cached location among enabled providers, and only if there is none
 * registers for one update and arms a timeout on the main thread. The update and the timeout each
 * cancel the other. onFix stores the coordinates and a reverse-geocoded city before calling the
 * listener.
 */
package com.jalrarex.master.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Location through Android's LocationManager. A fix is written to MessageProtocol.longitude,
 * latitude and city before the listener is called.
 */
public class LocationMgr {

    private static final LocationMgr ourInstance = new LocationMgr();
    // 等待定位的最长时间
    private static final long FIX_TIMEOUT = 30 * 1000;

    public interface OnLocListener {
        void onLoc(double lon, double lat);

        void onFail();
    }

    public static LocationMgr getInstance() {
        return ourInstance;
    }

    private LocationMgr() {
    }

    /**
     * Uses the newest last known fix; without one asks an enabled provider once. onFail when
     * there is no permission, no enabled provider, or no fix within FIX_TIMEOUT. The listener is
     * called on the main thread when a new fix is awaited.
     */
    public void getLoc(final OnLocListener listener) {
        Context ctx = MainApp.getInstance();
        // Either fine or coarse permission is enough; a refusal reports onFail at once on the
        // calling thread.
        if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listener.onFail();
            return;
        }
        final LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers are listed, so a disabled provider is neither read nor asked.
            List<String> providers = lm.getProviders(true);
            Location best = null;
            for (String provider : providers) {
                Location loc = lm.getLastKnownLocation(provider);
                // Age decides, not accuracy: of a two-minute-old GPS location and a ten-second-old
                // network location, the network one wins.
                if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                    best = loc;
                }
            }
            if (best != null) {
                // A cached location is delivered at once on the calling thread, however old it is.
                onFix(best, listener);
                return;
            }
            // Reached only when nothing is cached; with no enabled provider there is nothing to
            // ask.
            if (providers.isEmpty()) {
                listener.onFail();
                return;
            }
            final Handler handler = new Handler(Looper.getMainLooper());
            final LocationListener locListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The handler holds only the timeout, so clearing it stops a later onFail
                    // after this success.
                    handler.removeCallbacksAndMessages(null);
                    // Unregisters after the first update, so the listener gets at most this one
                    // location.
                    lm.removeUpdates(this);
                    onFix(location, listener);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // Prefers the network provider when it is enabled, otherwise the first enabled one in
            // the list.
            String provider = providers.contains(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : providers.get(0);
            // Zero minimum time and distance ask for the first update as soon as possible; it
            // arrives on the main looper, the same thread as the timeout, so the two never run at
            // once.
            lm.requestLocationUpdates(provider, 0, 0, locListener, Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stops listening before reporting, so a location arriving after the timeout
                    // cannot also call onLoc.
                    lm.removeUpdates(locListener);
                    listener.onFail();
                }
            }, FIX_TIMEOUT);
        } catch (SecurityException e) {
            // A SecurityException from any of the LocationManager calls also ends as onFail.
            listener.onFail();
        }
    }

    private void onFix(Location location, OnLocListener listener) {
        // Stored before geocoding, so the coordinates are kept even when no city is found.
        MessageProtocol.longitude = location.getLongitude();
        MessageProtocol.latitude = location.getLatitude();
        // Geocoding runs on the current thread, the main thread for an awaited update. Without a
        // Geocoder, or on an error or no locality, MessageProtocol.city keeps its previous value.
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(MainApp.getInstance())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0 && addresses.get(0).getLocality() != null) {
                    MessageProtocol.city = addresses.get(0).getLocality();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The listener gets the same coordinates that were just stored.
        listener.onLoc(location.getLongitude(), location.getLatitude());
    }
}
