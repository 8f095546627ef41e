/*
 * Tracks the device location in static shared state: l is the current fix and ls the listeners
 * told about it. getLocation checks the system setting and reuses a recent, accurate last-known
 * fix. When no GPS or network provider is enabled, it falls back to the cached fix after a delay;
 * otherwise it registers a listener on the best coarse provider. Each fix from a provider goes
 * through setLocation, which applies the accuracy and age rule, notifies listeners, saves the fix
 * for cachedLocation and posts the coordinates to the server. getGPS separately asks GPS for up to
 * three fixes within five seconds.
 */
package fm.huisheng.hsnewapp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.api.HSRemote;
import fm.huisheng.hsnewapp.api.HSRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WLocation {
    /**
     * Null until the first fix. Replaced by setLocation and also directly by cachedLocation.
     */
    public static Location l = null;
    /**
     * Every accepted fix is sent to each entry. Past fixes are not replayed, so register before
     * calling getLocation.
     */
    public static ArrayList<WLocationListener> ls = new ArrayList<WLocationListener>();


    /**
     * Keeps getLocation from stacking a second update request. It is cleared after three updates,
     * including by the GPS listener, or when a request ends unfinished after 60 s.
     */
    public static boolean requesting = false;
    /**
     * True while getGPS has a listener registered; its timer checks this to decide whether to
     * unregister.
     */
    public static boolean requestingGps = false;
    static int requests = 0;

    /**
     * On KitKat and later, a missing LOCATION_MODE setting counts as disabled. On older versions,
     * any non-empty list of allowed providers counts as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
    
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
    
    
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    
        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }
    
    /**
     * Rebuilds a Location from the values setLocation saved. This sets l directly, so listeners
     * are not told and no server update is sent. With nothing cached, the current l is returned
     * unchanged.
     */
    public static Location cachedLocation(){
        SharedPreferences prefs = WPrefs.prefs(HSApplication.getInstance());
        String cachedLocationProvier = prefs.getString("cachedLocationProvier", null);
        if(cachedLocationProvier != null){
            l = new Location(cachedLocationProvier);
            l.setLatitude(prefs.getFloat("cachedLat", 0.0f));
            l.setLongitude(prefs.getFloat("cachedLon", 0.0f));
            l.setAccuracy(prefs.getFloat("cachedAcc", 0.0f));
        }
        return l;
    }

    /**
     * Main call to retrieve a location from the device.
     * Note that location updates are expected to be triggered automatically.
     * @return true if location update successively called
     */
    public static boolean getLocation() {
        if (!isLocationEnabled(AppContext.getContext())){
            return false;

        }
        //We still have some outstanding updates
        if (requesting == true) {
            return true;
        }
        final LocationManager lm = (LocationManager)HSApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);

        Location netl = null;
        // Only enabled providers are listed. The passive one is dropped so it never supplies the
        // last-known fix.
        List<String> providers = lm.getProviders(true);
        if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
            providers.remove(LocationManager.PASSIVE_PROVIDER);
        }

        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            String provideName = LocationManager.GPS_PROVIDER;
            Log.v("W", "Provider is " + provideName);
            netl = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // The network fix is consulted only when GPS gave none.
        if (netl == null && providers.contains(LocationManager.NETWORK_PROVIDER)) {
            netl = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        long timediff = 0L;
        if (netl != null) {
            Log.v("W", "Last known netowrk is " + netl.getLatitude() +"," + netl.getLongitude() + " Acc: " + netl.getAccuracy());
            // Age is measured from netl. Example: if netl is 61 minutes old, timediff is
            // 3,660,000 ms, which is at least 3,600,000, so reuse is skipped.
            timediff = System.currentTimeMillis() - netl.getTime();
            Log.v("W", "Last network staleness is " + timediff/1000);

            //Use current if less than 60 min and better than 1000 meters
            if(timediff < 60L * 60L * 1000L )
            {

                // Even an accurate, recent fix can be refused by setLocation if it is worse than l
                // and not newer. Control then falls through to request fresh updates.
                if (netl.getAccuracy() < 1000 && setLocation(netl))

                    return true;

            }
        }

        //At this point we don't know if any location devices are present
        if(!providers.contains(LocationManager.GPS_PROVIDER)&& !providers.contains(LocationManager.NETWORK_PROVIDER))
        {
            // After 4300 ms on the main handler, if still no fix exists, the cached fix is used.
            // Without one, every listener gets noLocation. The method returns true although no
            // update request was registered.
            HSApplication.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(l==null)
                    {
                        Location cachedl = cachedLocation();
                        if(cachedl == null)
                        {
                            for (WLocationListener wl : ls) {
                                wl.noLocation();
                            }

                        }else
                        {
                            setLocation(cachedl);
                        }

                    }
                }
            },4300);


            return true;
        
        }
        // Asks for a coarse provider that has no cost, chosen only among enabled providers.
        final Criteria criteria = new Criteria();
        criteria.setCostAllowed(false);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String provider = lm.getBestProvider(criteria, true);

        Log.i("8023", "------位置服务：" + provider);

        // Set before the null check, so the false return clears it again.
        requesting = true;
        if(provider == null){
            requesting = false;
            return false;
        }

        //Immediately trigger update and let devices take over
        
        final LocationListener listener = new LocationListener() {
            // Updates arrive at most every 1000 ms or 1 m. The listener unregisters itself on the
            // third fix, or is unregistered after 60 s if three have not come by then.
            int updates = 0;
            @Override
            public void onLocationChanged(Location location) {
                Log.v("WRemote", "Got a location " + location.toString());
                setLocation(location);
                updates++;

                if (updates == 3) {
                    lm.removeUpdates(this);
                    // The 60 s timeout was posted with this listener as its token, so this cancels
                    // it.
                    HSApplication.mainHandler.removeCallbacksAndMessages(this);
                    requesting = false;
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.v("rainx", "status change to " + status);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.v("WLocation", "Provider enabled: " + provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.v("WLocation", "Provider disabled: " + provider);
            }
        };
        lm.requestLocationUpdates(provider,1000, 1, listener);
        // Posting with the listener as token lets onLocationChanged cancel this timeout after the
        // third fix.
        HSApplication.mainHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                lm.removeUpdates(listener);
                requesting = false;
            }
        }, listener, SystemClock.uptimeMillis() + 60000);
        return true;
    }

    private static boolean setLocation(Location loc) {
        Log.v("WLocation", "setting location");
        // A smaller accuracy radius is better. A fix is accepted when there is none yet, it is
        // at least as accurate, or it is more than two minutes newer than l.
        if (l == null || loc.getAccuracy() <= l.getAccuracy() || loc.getTime() - l.getTime() > 2L * 60L * 1000L) {
            Log.v("WLocation", "set location");


            l = loc;
            // Listeners are notified before the fix is saved and sent.
            for (WLocationListener wl : ls) {
                wl.gotLocation(l);
            }

            SharedPreferences prefs = WPrefs.prefs(HSApplication.getContext());
            SharedPreferences.Editor editor = prefs.edit();

            // The key names must match those read in cachedLocation, including their spelling.
            // Coordinates are stored as floats, so the cached copy loses precision.
            editor.putString("cachedLocationProvier", l.getProvider());
            editor.putFloat("cachedLat", (float)l.getLatitude());
            editor.putFloat("cachedLon", (float)l.getLongitude());
            editor.putFloat("cachedAcc", l.getAccuracy());

            // commit writes synchronously on the calling thread.
            editor.commit();



            Log.v("WLocation", "location is" + l.getLatitude() + "," + l.getLongitude());
            Map<String, String> paras = new HashMap<String, String>();
            paras.put("lat", l.getLatitude() + "");
            paras.put("lng", l.getLongitude() + "");
            //post user.update
            HSRemote.remote().userUpdate(HSApplication.getInstance().getDid(), paras, new HSRequestListener() {
                @Override
                public void onComplete(int remote_id, boolean done, JSONObject result) {
                    Log.v("rainx", "location recorded");
                }
            });
            return true;
        }

        return false;

    }

    public static interface WLocationListener {
        public void gotLocation(Location loc);

        public void noLocation();
    }




    /**
     * Does nothing unless the GPS provider is enabled. Updates are asked for every 500 ms with no
     * minimum distance.
     */
    public static void getGPS(Context context){
        final LocationManager gpsLm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsResult =gpsLm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(gpsResult){
            Log.v("WLocation", "Requesting GPS Update");
            requestingGps = true;
            final LocationListener locationListener =  new LocationListener() {

                int updates = 0;

                @Override
                public void onLocationChanged(Location location) {
                    Log.v("WLocation", "Got GPS Update");
                    WLocation.setLocation(location);
                    updates++;
                    // Remove GPS updates
                    if (updates >= 3) {
                        // Stops after three fixes, even when a fix was refused by setLocation.
                        WLocation.requesting = false;
                        Log.v("rainx", "3 times");
                        gpsLm.removeUpdates(this);
                        requestingGps = false;
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    switch (status) {
                        case LocationProvider.AVAILABLE:
                            Log.v("WLocation", "Location provider is available");
                            break;
                        case LocationProvider.OUT_OF_SERVICE:
                            Log.v("WLocation", "Location provider is out of service");
                            break;
                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            Log.v("WLocation", "Location provider is unavailable");
                            break;
                    }
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Log.v("WLocation", "Location Enabled: " + provider);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    Log.v("WLocation", "Location Disabled: " + provider);
                }
            };


            gpsLm.requestLocationUpdates(LocationManager.GPS_PROVIDER,500, 0, locationListener);

            // A new Timer is made on each call and fires once after 5000 ms on its own thread. It
            // unregisters only if three fixes have not yet arrived.
            Timer t = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    if(requestingGps == true){
                        Log.v("rainx","GPS 检查超时");
                        WLocation.requestingGps = false;
                        gpsLm.removeUpdates(locationListener);
                    }

                }
            };
            t.schedule(tt, 5000);
        }
    }
}
