/*
 * Gives static USB helpers that return plain ints and arrays. getDeviceList reports vendor and
 * product ids of attached devices. openDevice finds a device by those ids, requests permission,
 * polls for roughly 15 seconds, opens it, takes the first in and out endpoints of interface 2 and
 * returns the file descriptor. closeDevice releases and closes a held connection. Open devices are
 * tracked in the shared connectedDevices set, and each method uses defaultContext when given a
 * null context.
 */
package com.teltenia.osciumaccessory;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

// This Class Will Provide the functionality between java and c++

public class TelteniaAccessoryManagerHelper {
    /**
     * Action of the PendingIntent given to requestPermission; openDevice polls hasPermission
     * instead of waiting for this broadcast.
     */
    public static final String ACTION_USB_PERMISSION = "com.teltenia.osciumaccessory.USB_PERMISSION";
    public static final String TAG = "TelteniaAManagerHelper";
    public static Context defaultContext = null;
    /**
     * Descriptor from the last openDevice call, -1 when it found no device, got no permission in
     * time or could not open it.
     */
    public static int lastfd = -1;

    /**
     * Entry returned by getDeviceList, where id is only the position in that array and 0xFFFF is
     * the default for both ids.
     */
    public static class USBDevicePassThroughJNI{
        public int id = -1;
        public int vid = 0xFFFF;
        public int pid = 0xFFFF;
    }

    public static class TelteniaAccessoryDevice {
        public UsbDevice usbDevice = null;
        public UsbDeviceConnection usbDeviceConnection = null;
        public UsbEndpoint usbReadEndpoint = null;
        public UsbEndpoint usbWriteEndpoint = null;
        public boolean isOpen = false;
        public int id = -1;

        /**
         * Records count as equal when they wrap equal UsbDevice objects, or both wrap none,
         * whatever their connection or endpoints, which lets connectedDevices hold one entry per
         * device.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;
            TelteniaAccessoryDevice other = (TelteniaAccessoryDevice) o;
            if (usbDevice == other.usbDevice) return true;
            if (usbDevice == null) return false;
            if (other.usbDevice == null) return false;

            return usbDevice.equals(other.usbDevice);
        }

        @Override
        public int hashCode() {
            // Returning -1 for no device keeps this consistent with equals, under which two
            // records without a device are equal.
            if (usbDevice==null) return -1;
            return usbDevice.hashCode();
        }

    }


    public TelteniaAccessoryManagerHelper() {
    }


    // Get sdk version
    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Records keyed by their UsbDevice through equals and hashCode; openDevice adds to it and
     * closeDevice removes from it.
     */
    public static Set<TelteniaAccessoryDevice> connectedDevices = new HashSet<TelteniaAccessoryDevice>();

    /**
     * Returns null with no usable context and an empty array with nothing attached; ids follow the
     * map's iteration order, so they can change between calls, and openDevice takes vendor and
     * product ids instead.
     */
    public static USBDevicePassThroughJNI[] getDeviceList(Context context) {
        UsbManager manager;
        if (context == null) {
            if (defaultContext == null) {
                return null;
            } else {
                context = defaultContext;
            }
        }
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Set<String> keys = deviceList.keySet();
        int keysCount = keys.size();
        int i=0;
        if (keysCount>0){
            USBDevicePassThroughJNI[] result = new USBDevicePassThroughJNI[keysCount];
            for (String key : keys){
                UsbDevice device = deviceList.get(key);
                result[i]=new USBDevicePassThroughJNI();
                result[i].id = i;
                result[i].vid = device.getVendorId();
                result[i].pid = device.getProductId();
                i++;
            }
            return result;
        } else {
            return new USBDevicePassThroughJNI[0];
        }
    }

    /**
     * Returns true whenever a context is available, whether or not a held device matched the ids.
     */
    public static boolean closeDevice(Context context, int vid, int pid) {
        UsbManager manager;
        if (context == null) {
            if (defaultContext == null) {
                return false;
            } else {
                context = defaultContext;
            }
        }
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        TelteniaAccessoryDevice foundDevice = null;

        for (TelteniaAccessoryDevice ad : connectedDevices) {
            if (ad.usbDevice == null) continue;
            if (ad.usbDevice.getVendorId()==vid && ad.usbDevice.getProductId()==pid) {
                foundDevice = ad;
                if (ad.usbDeviceConnection!=null) {
                    // Interface 2 is the same interface that openDevice uses.
                    UsbInterface ui = ad.usbDevice.getInterface(2);
                    boolean did = ad.usbDeviceConnection.releaseInterface(ui);
                    Log.d(TAG, "Did Release Interface: " + did+" "+ui);

                    ad.usbDeviceConnection.close();
                }
                // Removal waits until after the loop, so the set is not changed while it is being
                // iterated.
                break;
            }
        }
        if (foundDevice != null) {
            connectedDevices.remove(foundDevice);
        }

        return true;
    }

    /**
     * Returns the connection's file descriptor, or -1 with no context, no matching device, no
     * permission within the polling window, or a failed open; the value is also stored in lastfd.
     */
    public static int openDevice(Context context, int vid, int pid) {
        int fd = -1;
        UsbManager manager;
        if (context == null) {
            if (defaultContext == null) {
                return -1;
            } else {
                context = defaultContext;
            }
        }
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Set<String> keys = deviceList.keySet();
        UsbDevice theDevice = null;
        for (String key : keys){
            UsbDevice device = deviceList.get(key);
            if (device.getVendorId()==vid && device.getProductId()==pid) {
                Log.d(TAG, "Found Device: " + device);
                theDevice = device;
                break;
            }
        }

        if (theDevice!=null) {
            // The context is cast to Activity, so any other context type throws ClassCastException
            // here.
            PendingIntent permissionIntent = PendingIntent.getBroadcast((Activity) context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            manager.requestPermission(theDevice, permissionIntent);

            Log.d(TAG, "Requested Permision");
            // Because of the pre-decrement the loop runs 149 times, so at 100 ms per sleep the
            // caller's thread blocks about 14.9 seconds before giving up.
            int timeout = 150;
            // Wait for the permission, then open the device once it is granted
            while (0 < --timeout) {
                if (!manager.hasPermission(theDevice)) {
                    try {
                        Thread.sleep(100, 0);   // Sleep Length is 100ms for every time out counter
                    } catch (InterruptedException e) {
                        Log.e(TAG, "timeout exception thrown");
                    }
                    continue;
                }

                Log.d(TAG, "Has Permission for " + theDevice);
                UsbDeviceConnection connection = manager.openDevice(theDevice);
                if (connection != null) {
                    fd = connection.getFileDescriptor();

                    // Release Previously Claimed Interfaces
                    UsbInterface ui = theDevice.getInterface(2);
                    // The release result is only logged, and a false result does not stop the
                    // endpoint search.
                    boolean did = connection.releaseInterface(ui);
                    Log.d(TAG, "Did Release Interface: " + did+" "+ui);

                    UsbEndpoint writeEndpoint = null;
                    UsbEndpoint readEndpoint = null;
                    int cc = ui.getEndpointCount();
                    Log.d(TAG, "Endpoint count:  "+cc);

                    for (int j=0; j<cc; j++){
                        UsbEndpoint ue = ui.getEndpoint(j);
                        Log.d(TAG, "Endpoint Address:  "+ue.getAddress());
                        // The first endpoint of each direction is kept, and either one may stay
                        // null.
                        if (readEndpoint==null && ue != null && ue.getDirection()==UsbConstants.USB_DIR_IN) {
                            readEndpoint = ue;
                        }
                        if (writeEndpoint==null && ue != null && ue.getDirection()==UsbConstants.USB_DIR_OUT) {
                            writeEndpoint = ue;
                        }
                        // For endpoints IN, IN, OUT, the first IN becomes the read endpoint, the
                        // OUT the write endpoint, and the loop stops at index 2.
                        if (readEndpoint != null && writeEndpoint != null) break;
                    }

                    TelteniaAccessoryDevice od = new TelteniaAccessoryDevice();
                    od.usbDevice = theDevice;
                    od.usbDeviceConnection = connection;
                    od.usbReadEndpoint = readEndpoint;
                    od.usbWriteEndpoint = writeEndpoint;
                    Log.d(TAG, "ReadEndpoint:  " + od.usbReadEndpoint);
                    Log.d(TAG, "WriteEndpoint:  " + od.usbWriteEndpoint);

                    // A device already held is closed first, so that the set keeps this connection.
                    if (!connectedDevices.add(od)) {
                        // closeDevice finds the old record by the same ids, closes its connection
                        // and removes it, so the second add succeeds.
                        closeDevice(context, vid, pid);
                        connectedDevices.add(od);
                    }
                    Log.d(TAG, "Added to connected Devices HashSet. New Size: "+connectedDevices.size());
                }
                // Leaving after the first attempt with permission means a failed open is not
                // retried and fd stays -1.
                break;
            }
            Log.d(TAG, "Timeout complete or permission received!!!!!");
        }
        lastfd = fd;
        return lastfd;
    }
}
