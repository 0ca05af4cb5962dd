package com.teltenia.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.HashSet;
import java.util.Set;

// Stand-in for the USB accessory hardware, which is not in this repository. As a shadow of
// UsbDeviceConnection it answers claimInterface/releaseInterface from the interfaces this
// connection actually claimed, as a device does (Robolectric's own shadow throws on releasing an
// interface that was never claimed). accessory() builds the attached device itself.

@Implements(UsbDeviceConnection.class)
public class StandInUsbDeviceConnection extends ShadowUsbDeviceConnection {
    private final Set<UsbInterface> claimedInterfaces = new HashSet<UsbInterface>();

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        if (!super.claimInterface(intf, force)) return false;
        claimedInterfaces.add(intf);
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        if (!claimedInterfaces.remove(intf)) return false;
        return super.releaseInterface(intf);
    }

    /**
     * A device of three interfaces; interface 2 holds one bulk IN and one bulk OUT endpoint.
     */
    public static UsbDevice accessory(String name, int vid, int pid) {
        UsbInterface[] interfaces = new UsbInterface[3];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, "Interface " + i, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            interfaces[i].setEndpoints(new UsbEndpoint[0]);
        }
        interfaces[2].setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "Configuration", 0, 50);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "Manufacturer", "Accessory", "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }
}
