package com.teltenia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.teltenia.WiPry.MainActivity;
import com.teltenia.osciumaccessory.TelteniaAccessoryManagerHelper;
import com.teltenia.osciumaccessory.TelteniaAccessoryManagerHelper.USBDevicePassThroughJNI;
import com.teltenia.stubs.StandInUsbDeviceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

// An example, not a test: it plays the native side, calling the helpers in its order with a null
// context, and prints what each call returns. Run it with: mvn -B test -Dtest=NativeSideExample

@RunWith(RobolectricTestRunner.class)
public class NativeSideExample {

    @Test
    public void run() {
        // setupActivity runs onCreate, which fills both helpers' defaultContext; every
        // null-context call below depends on it.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The true argument grants USB permission for this device, so openDevice can reach it.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(
                StandInUsbDeviceConnection.accessory("/dev/bus/usb/001/002", 0x1234, 0x0001), true);
        List<ScanResult> scan = new ArrayList<ScanResult>();
        for (String ssid : new String[] {"Home", "Office"}) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            r.frequency = 2412;
            scan.add(r);
        }
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);

        System.out.println("getSdkInt: " + TelteniaAccessoryManagerHelper.getSdkInt());
        for (USBDevicePassThroughJNI d : TelteniaAccessoryManagerHelper.getDeviceList(null)) {
            System.out.printf("getDeviceList: id %d vid 0x%04x pid 0x%04x%n", d.id, d.vid, d.pid);
        }
        System.out.println("openDevice: " + TelteniaAccessoryManagerHelper.openDevice(null, 0x1234, 0x0001));
        System.out.println("startWifiScan: " + SSIDScannerHelper.startWifiScan());
        // This is sent only after startWifiScan, which is when the receiver is registered. Idling
        // the looper then delivers it, so getScanResults holds both entries.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> ssids = new ArrayList<String>();
        for (ScanResult r : SSIDScannerHelper.getScanResults()) ssids.add(r.SSID);
        System.out.println("getScanResults: " + ssids);
        System.out.println("forceWifiScan: " + SSIDScannerHelper.forceWifiScan());
        System.out.println("stopWifiScan: " + SSIDScannerHelper.stopWifiScan());
        System.out.println("closeDevice: " + TelteniaAccessoryManagerHelper.closeDevice(null, 0x1234, 0x0001));
    }
}
