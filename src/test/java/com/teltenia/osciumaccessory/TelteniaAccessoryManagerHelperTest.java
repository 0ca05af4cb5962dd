package com.teltenia.osciumaccessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.teltenia.WiPry.MainActivity;
import com.teltenia.osciumaccessory.TelteniaAccessoryManagerHelper.TelteniaAccessoryDevice;
import com.teltenia.osciumaccessory.TelteniaAccessoryManagerHelper.USBDevicePassThroughJNI;
import com.teltenia.stubs.StandInUsbDeviceConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TelteniaAccessoryManagerHelperTest {

    @Before
    public void resetHelper() {
        TelteniaAccessoryManagerHelper.defaultContext = null;
        TelteniaAccessoryManagerHelper.connectedDevices.clear();
        TelteniaAccessoryManagerHelper.lastfd = -1;
    }

    private static ShadowUsbManager launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        return shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE));
    }

    @Test
    public void listsAttachedDevices() {
        // Before an activity is handed over there is no context, so the list is null rather than
        // empty.
        assertNull(TelteniaAccessoryManagerHelper.getDeviceList(null));
        ShadowUsbManager usb = launch();
        assertEquals(0, TelteniaAccessoryManagerHelper.getDeviceList(null).length);

        usb.addOrUpdateUsbDevice(StandInUsbDeviceConnection.accessory("/dev/bus/usb/001/002", 0x1234, 0x0001), true);
        // This device is added without permission, yet it is still expected in the list.
        usb.addOrUpdateUsbDevice(StandInUsbDeviceConnection.accessory("/dev/bus/usb/001/003", 0x1234, 0x0002), false);
        Set<Integer> ids = new HashSet<Integer>();
        Set<String> devices = new HashSet<String>();
        for (USBDevicePassThroughJNI d : TelteniaAccessoryManagerHelper.getDeviceList(null)) {
            ids.add(d.id);
            devices.add(d.vid + ":" + d.pid);
        }

        // Ids are expected to run from 0, so two devices give 0 and 1.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1)), ids);
        // String concatenation writes vid and pid in decimal, so vendor 0x1234 appears as 4660 and
        // product 0x0001 as 1.
        assertEquals(new HashSet<String>(Arrays.asList("4660:1", "4660:2")), devices);
    }

    @Test
    public void opensAndClosesDevice() {
        UsbDevice device = StandInUsbDeviceConnection.accessory("/dev/bus/usb/001/002", 0x1234, 0x0001);
        launch().addOrUpdateUsbDevice(device, true);

        // No attached device has product 0x0002, so opening it returns -1.
        assertEquals(-1, TelteniaAccessoryManagerHelper.openDevice(null, 0x1234, 0x0002));
        int fd = TelteniaAccessoryManagerHelper.openDevice(null, 0x1234, 0x0001);

        assertNotEquals(-1, fd);
        assertEquals(fd, TelteniaAccessoryManagerHelper.lastfd);
        TelteniaAccessoryDevice opened = TelteniaAccessoryManagerHelper.connectedDevices.iterator().next();
        assertEquals(device, opened.usbDevice);
        // Endpoint 0 of interface 2 has address 0x81, an IN endpoint in USB terms, so it becomes
        // the read endpoint. Address 0x01 is OUT and becomes the write endpoint.
        assertSame(device.getInterface(2).getEndpoint(0), opened.usbReadEndpoint);
        assertSame(device.getInterface(2).getEndpoint(1), opened.usbWriteEndpoint);

        // Opening the same device again replaces its entry with a new connection instead of adding
        // a second entry.
        TelteniaAccessoryManagerHelper.openDevice(null, 0x1234, 0x0001);
        assertEquals(1, TelteniaAccessoryManagerHelper.connectedDevices.size());
        assertNotSame(opened.usbDeviceConnection, TelteniaAccessoryManagerHelper.connectedDevices.iterator().next().usbDeviceConnection);

        assertTrue(TelteniaAccessoryManagerHelper.closeDevice(null, 0x1234, 0x0001));
        assertTrue(TelteniaAccessoryManagerHelper.connectedDevices.isEmpty());
    }

    @Test
    public void givesRunningSdk() {
        // The test expects the running SDK level, as reported under Robolectric, to be 35.
        assertEquals(35, TelteniaAccessoryManagerHelper.getSdkInt());
    }
}
