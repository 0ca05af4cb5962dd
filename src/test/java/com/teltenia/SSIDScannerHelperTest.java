/*
 * Checks SSIDScannerHelper's scan lifecycle under Robolectric. Nothing starts until MainActivity
 * has handed itself over. Starting a scan enables Wi-Fi and registers a receiver for the
 * scan-results broadcast, delivered results are kept and logged, and stopping unregisters the
 * receiver and clears the results. Two gates are covered as well: with location services off a
 * single alert is shown, and an answered coarse-location request is not asked again. Every test
 * begins by putting the helper's static fields back to their start values, so no test sees flags
 * left by another.
 */
package com.teltenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.teltenia.WiPry.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSIDScannerHelperTest {
    /**
     * One intent serves two purposes: broadcasting scan results, and asking the shadow application
     * which receivers match that action.
     */
    private static final Intent RESULTS = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

    private WifiManager wifi;

    @Before
    public void resetHelper() {
        SSIDScannerHelper.defaultContext = null;
        SSIDScannerHelper.wifi = null;
        SSIDScannerHelper.wifiScanStarted = false;
        SSIDScannerHelper.results = null;
        SSIDScannerHelper.coarseLocationPermissionCheckSkip = false;
        SSIDScannerHelper.locationServicesCheckSkip = false;
        SSIDScannerHelper.coarseLocationPermissionBeingRequested = false;
        SSIDScannerHelper.locationServicesAlertBeingShown = false;
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Location state is set first so it is in place when a scan starts. Building the activity runs
     * onCreate, which hands the activity to the helper.
     */
    private MainActivity launch(boolean locationOn) {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(locationOn);
        return Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * This is true while any receiver registered on the application matches the scan-results
     * action; the tests expect that receiver to be the helper's.
     */
    private boolean receiverRegistered() {
        return !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(RESULTS).isEmpty();
    }

    private static ScanResult result(String ssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = "00:11:22:33:44:55";
        r.frequency = 2412;
        return r;
    }

    @Test
    public void startsScanOnlyOnceActivityIsHandedOver() {
        // With no default context yet, the start call is expected to fail and leave no scan in
        // progress.
        assertFalse(SSIDScannerHelper.startWifiScan());
        assertFalse(SSIDScannerHelper.isWifiScanInProgress());

        launch(true);
        // Wi-Fi is switched off first so the test can see startWifiScan turn it back on.
        wifi.setWifiEnabled(false);

        assertTrue(SSIDScannerHelper.startWifiScan());
        assertTrue(wifi.isWifiEnabled());
        assertTrue(receiverRegistered());
        assertTrue(SSIDScannerHelper.isWifiScanInProgress());
    }

    @Test
    public void keepsAndLogsEachResult() {
        launch(true);
        SSIDScannerHelper.startWifiScan();
        shadowOf(wifi).setScanResults(Arrays.asList(result("Home"), result("Office")));

        // The broadcast is only queued here. Idling the main looper runs the receiver, which reads
        // the two results set on the shadow.
        RuntimeEnvironment.getApplication().sendBroadcast(RESULTS);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> ssids = new ArrayList<String>();
        for (ScanResult r : SSIDScannerHelper.getScanResults()) ssids.add(r.SSID);
        assertEquals(Arrays.asList("Home", "Office"), ssids);
        String log = ShadowLog.getLogsForTag("Wifi").toString();
        // Each entry is expected to log as index, SSID and frequency, so "Home" at index 0 gives
        // "0) SSID: Home Freq: 2412".
        assertTrue(log, log.contains("0) SSID: Home Freq: 2412"));
        assertTrue(log, log.contains("1) SSID: Office Freq: 2412"));
    }

    @Test
    public void rescansOnlyAfterStart() {
        launch(true);
        // A forced rescan is refused until startWifiScan has run.
        assertFalse(SSIDScannerHelper.forceWifiScan());

        SSIDScannerHelper.startWifiScan();
        assertTrue(SSIDScannerHelper.forceWifiScan());
    }

    @Test
    public void stopUnregistersReceiverAndClearsResults() {
        launch(true);
        shadowOf(wifi).setScanResults(Arrays.asList(result("Home")));
        SSIDScannerHelper.startWifiScan();
        RuntimeEnvironment.getApplication().sendBroadcast(RESULTS);
        shadowOf(Looper.getMainLooper()).idle();

        // stopWifiScan is expected to return false here, even though a scan was running.
        assertFalse(SSIDScannerHelper.stopWifiScan());
        assertFalse(receiverRegistered());
        assertNull(SSIDScannerHelper.getScanResults());
    }

    private Intent answerLocationAlert(int button) {
        MainActivity activity = launch(false);
        SSIDScannerHelper.startWifiScan();
        // With location off, starting a scan is expected to show this alert, titled as checked
        // below.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Location services has been turned off", shadowOf(alert).getTitle().toString());

        alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(alert.isShowing());
        // This is null when the pressed button starts no activity, which is what the close case
        // checks.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Asking for a scan again must not build a second alert, so the latest dialog is still
        // this one.
        SSIDScannerHelper.forceWifiScan();
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        return started;
    }

    @Test
    public void locationOffAlertOpenSettings() {
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, answerLocationAlert(DialogInterface.BUTTON_POSITIVE).getAction());
    }

    @Test
    public void locationOffAlertClose() {
        assertNull(answerLocationAlert(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void answeredPermissionRequestIsNotAskedAgain() {
        MainActivity activity = launch(true);
        SSIDScannerHelper.startWifiScan();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(SSIDScannerHelper.PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);

        // Answering through the activity clears the pending-request flag and sets the skip flag,
        // so the restart below should not ask again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        SSIDScannerHelper.stopWifiScan();
        SSIDScannerHelper.startWifiScan();

        assertFalse(SSIDScannerHelper.coarseLocationPermissionBeingRequested);
        // Across both starts, only one "Asking Location permission." log entry may exist.
        int asked = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Wifi")) {
            if (item.msg.equals("Asking Location permission.")) asked++;
        }
        assertEquals(1, asked);
    }
}
