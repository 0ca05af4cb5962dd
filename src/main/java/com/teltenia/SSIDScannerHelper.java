/*
 * Runs Wi-Fi scanning through shared static state, and defaultContext must be set before
 * startWifiScan. startWifiScan gets the WifiManager on first use, may ask for location permission
 * or show a location-settings dialog, turns Wi-Fi on if it is off, registers the receiver and
 * starts a scan. When the system broadcasts that scan results are ready, the receiver copies them
 * into results and logs each entry, and getScanResults returns whatever was stored last. The skip
 * and in-progress flags stop the permission request and the dialog from repeating on every call.
 */
package com.teltenia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

// This Class Will Provide the functionality to read Wifi SSIDs in android

public class SSIDScannerHelper {

    /**
     * On each broadcast it copies the WifiManager's latest results into the shared results field;
     * a missing manager or any exception sets results to null, so readers see null rather than an
     * older list.
     */
    public static class SSIDReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (wifi != null) {
                    results = wifi.getScanResults();
                } else {
                    results = null;
                }
            } catch (Exception ex) {
                results = null;
            }
            if (results == null) return;

            Log.d("Wifi","----------");
            Log.d("Wifi","Results Count: "+results.size());
            // On API 23 and above the log line also carries channel width and centre frequencies,
            // which the other branch leaves out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (int i=0;i<results.size();i++){
                    ScanResult res = results.get(i);
                    Log.d("Wifi",i+") SSID: "+res.SSID+" Freq: "+res.frequency+" Bssid: "+res.BSSID+" RSSI: "+res.level+"dBm  W: "+res.channelWidth+" Cap: "+res.capabilities+" Freq ("+res.centerFreq0+","+res.centerFreq1+")");
                }
            }
            else {
                for (int i=0;i<results.size();i++){
                    ScanResult res = results.get(i);
                    Log.d("Wifi",i+")SSID: "+res.SSID+" Freq: "+res.frequency+" Bssid: "+res.BSSID+" RSSI: "+res.level+"dBm  Cap: "+res.capabilities);
                }
            }
            Log.d("Wifi","!!!!!!!!");
        }
    }

    /**
     * Request code passed with the location permission request, so its answer can be told apart
     * from other permission results.
     */
    public static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 15;

    /**
     * startWifiScan only logs while this is null, but requestCoarseLocationAccessIfNeeded uses it
     * without a check.
     */
    public static Activity defaultContext;
    public static SSIDReceiver ssidReceiver = new SSIDReceiver();
    public static WifiManager wifi;
    /**
     * True from a successful startWifiScan until stopWifiScan, and it marks the receiver as
     * registered, so stopWifiScan unregisters only when it is set.
     */
    public static boolean wifiScanStarted = false;
    public static List<ScanResult> results;

    public static boolean isWifiScanInProgress(){
        return wifiScanStarted;
    }

    /**
     * From KitKat on, any LOCATION_MODE other than off counts as enabled and a missing setting
     * counts as off; before KitKat, a non-empty allowed-providers string counts as enabled.
     */
    static public boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * locationServicesCheckSkip is set by either dialog button and never cleared here, so once the
     * user answers, the location check is skipped and the dialog is not shown again;
     * coarseLocationPermissionCheckSkip, when set, suppresses the permission request until the
     * permission is found granted.
     */
    public static boolean coarseLocationPermissionCheckSkip = false;
    public static boolean locationServicesCheckSkip = false;
    public static boolean coarseLocationPermissionBeingRequested = false;
    public static boolean locationServicesAlertBeingShown = false;

    public static void requestCoarseLocationAccessIfNeeded() {
        // Returning while the dialog is up keeps a second dialog from being stacked on the first.
        if (locationServicesAlertBeingShown) {
            return;
        }
        // This flag is cleared when the permission is later found granted, or by the activity's
        // permission-result callback once the user has answered.
        if (coarseLocationPermissionBeingRequested) {
            return;
        }
        // Permission is pursued only when location is on or the dialog was already answered; with
        // location off and no answer yet, the dialog is shown instead and no permission is asked.
        if ( locationServicesCheckSkip || isLocationEnabled(defaultContext) ) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (defaultContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (!coarseLocationPermissionCheckSkip) {
                        Log.d("Wifi","Asking Location permission.");
                        coarseLocationPermissionBeingRequested = true;
                        // requestPermissions does not wait for the answer, so startWifiScan goes
                        // on to register and scan straight away.
                        defaultContext.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
                    }
                } else {
                    Log.d("Wifi","No need to ask Location permission.");
                    coarseLocationPermissionBeingRequested = false;
                    coarseLocationPermissionCheckSkip = false;
                }
            } else {
                // Below Marshmallow the permission comes with installation, so both flags are
                // reset as in the granted case.
                Log.d("Wifi","No need to ask Location permission.");
                coarseLocationPermissionBeingRequested = false;
                coarseLocationPermissionCheckSkip = false;
            }
        } else {
            // Set before posting to the UI thread, so calls made before the dialog appears already
            // return at the guard above.
            locationServicesAlertBeingShown = true;
            defaultContext.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(defaultContext)
                    .setTitle("Location services has been turned off")
                    .setMessage("Location services need to be turned on for the app to access the Wi-Fi ssid list.")
                    .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            locationServicesAlertBeingShown = false;
                            defaultContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            // Set even if the user leaves location off in settings, so later calls
                            // go straight to the permission step.
                            locationServicesCheckSkip = true;
                        }
                    })
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            locationServicesAlertBeingShown = false;
                            locationServicesCheckSkip = true;
                        }
                    })
                    .show();
                }
            });
        }
    }

    /**
     * Returns whether a session is active afterwards: true if one already was, false if
     * defaultContext is null.
     */
    public static boolean startWifiScan(){          // Starts Wifi scanning if not started already
        if (!wifiScanStarted) {
            if (defaultContext != null) {
                if (wifi == null) wifi = (WifiManager) defaultContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                requestCoarseLocationAccessIfNeeded();

                if (!wifi.isWifiEnabled())
                {
                    wifi.setWifiEnabled(true);
                }
                // Registering before startScan ensures the results broadcast of this first scan
                // reaches the receiver.
                defaultContext.registerReceiver(ssidReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                wifi.startScan();
                wifiScanStarted = true;
            } else {
                Log.d("Wifi","Default context is null.");
            }
        }
        return wifiScanStarted;
    }

    /**
     * Rescans only inside an active session and returns false otherwise; the new results arrive
     * through the receiver already registered.
     */
    public static boolean forceWifiScan() {
        if (wifiScanStarted && wifi!=null) {
            requestCoarseLocationAccessIfNeeded();
            wifi.startScan();
            return true;
        }
        return false;
    }

    /**
     * results is cleared in every case; the return value is the remaining session state, false
     * after a successful stop.
     */
    public static boolean stopWifiScan(){         // Stops Wifi Scanning if running
        if (wifiScanStarted) {
            if (defaultContext != null) {
                defaultContext.unregisterReceiver(ssidReceiver);
                wifiScanStarted = false;
            }
        }
        results = null;
        return wifiScanStarted;
    }

    /**
     * Can be null before the first broadcast, after stopWifiScan, or when reading the results
     * failed.
     */
    public static List<ScanResult> getScanResults(){          // Gets Latest scan results
        Log.d("Wifi","Returning SSID results.");
        return results;
    }

}
