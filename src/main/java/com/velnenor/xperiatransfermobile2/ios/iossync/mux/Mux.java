package com.velnenor.xperiatransfermobile2.ios.iossync.mux;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the class for managing all attached iOS devices.
 * The class is listening to USB events such as Ready, Removed, Password protected and Failure.
 * Class also managing TCP and Bonjour devices.
 *
 */
public class Mux implements MuxCallback {

    /**
     * Devices are accepted only when the vendor is Apple and the product ID falls in the inclusive
     * range PID_LOW to PID_MAX, so 0x1290 and 0x12AF both match.
     */
    public static final int VID_APPLE = 0x5ac;
    public static final int PID_LOW = 0x1290;
    public static final int PID_MAX = 0x12AF;

    public static final int EVENT_READY = 1; ///<upon receiving ready event
    public static final int EVENT_REMOVED = 2; ///<upon receiving removed event
    public static final int EVENT_PASSWORD_PROTECTED = 3; ///<upon receiving password protected event
    public static final int EVENT_FAILURE = 4; ///<upon receiving failure event

    /**
     * An interface is used only when class, subclass and protocol all match these three values;
     * other interfaces of the same device are ignored.
     */
    public static final int INTERFACE_CLASS = 255;
    public static final int INTERFACE_SUBCLASS = 254;
    public static final int INTERFACE_PROTOCOL = 2;

    private static final boolean DEBUG = false;

    private List<IOSDevice> mDevices;
    private final Context mContext;
    private UsbManager mManager;
    private List<MuxListener> mMuxListeners;

    /**
     * Constructs a Mux with specified UsbManager and context.
     *
     * @param context the context 
     * @param usbManager the manager
     */
    public Mux(Context context, UsbManager usbManager) {
        mDevices = new ArrayList<IOSDevice>();
        mContext = context;
        mManager = usbManager;
        mMuxListeners = new ArrayList<MuxListener>();
    }

    /*
     * This method finding the specified UsbDevice in the list containing all the attached devices.
     *
     * @param device The UsbDevice you want to find.
     * @return Returns the IOSDevice representing the specified UsbDevice.
     */
    private IOSDevice findDevice(UsbDevice device) {
        // Matches by object equality or by device name, so a UsbDevice object re-created for the
        // same port still finds the existing entry.
        for (int i = 0; i < mDevices.size(); i++) {
            IOSDevice device2 = mDevices.get(i);
            if (device2 instanceof IOSDeviceUSB) {
                IOSDeviceUSB iosUsbDevice = (IOSDeviceUSB)device2;
                if (iosUsbDevice.getUsbDevice().equals(device)
                        || device.getDeviceName().equals(iosUsbDevice.getUsbDevice().getDeviceName())) {
                    return iosUsbDevice;
                }
            }
        }

        return null;
    }

    /**
     * Checks only vendor and product IDs; interface layout is verified later in addDevice.
     */
    static public boolean isIOSDevice(UsbDevice device) {
        if (VID_APPLE == device.getVendorId()
                && PID_LOW <= device.getProductId()
                && PID_MAX >= device.getProductId()) {
            return true;
        }

        return false;
    }

    private void signalDeviceEvent(int eventCode, IOSDevice device) {
        // Listeners are called in the order they were added, on the thread that raised the
        // callback.
        for (int i = 0; i < mMuxListeners.size(); i++) {
            mMuxListeners.get(i).onDeviceEvent(eventCode, device);
        }
    }

    /**
     * Adds an attached device to the Mux. The specified device is checked against requirements on interface class,
     * interface subclass, interface protocol, and endpoint directions. The specified device are also verified if the
     * device already exists in the Mux.
     *
     * @param device The device to be added.
     * @return Returns a boolean, where true means the device was successfully added,
     * false otherwise.
     */
    public boolean addDevice(UsbDevice device) {
        // Returns early so the same device is never opened or claimed twice.
        if (null != findDevice(device)) {
            return false;
        }

        UsbInterface iosInterface = null;
        UsbEndpoint usbIn = null, usbOut = null;
        UsbDeviceConnection connection = null;

        boolean endLoop = false;
        // Retries every 500 ms for as long as openDevice throws SecurityException, with no retry
        // limit, so this call can block indefinitely until permission is granted.
        do {
            endLoop = false;
            try {
                // openDevice may also return null without throwing; that case leaves the loop and
                // is rejected by the null check below.
                connection = mManager.openDevice(device);
            } catch (SecurityException e) {
                TransferLog.e("SecurityException in openDevice, retrying..");
                endLoop = true;
            }
            if (endLoop) {
                try {
                    // An interrupt is logged and the retry loop continues.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while (endLoop);

        // If several interfaces match, the last one wins, together with its endpoint pair.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (INTERFACE_CLASS == iface.getInterfaceClass() &&
                INTERFACE_SUBCLASS == iface.getInterfaceSubclass() &&
                INTERFACE_PROTOCOL == iface.getInterfaceProtocol()) {
                iosInterface = iface;

                // Endpoint order on the interface is not fixed, so both IN/OUT orders are
                // accepted; any other direction pair leaves the endpoints null and the device is
                // rejected.
                if (iosInterface.getEndpoint(0).getDirection() == UsbConstants.USB_DIR_IN &&
                        iosInterface.getEndpoint(1).getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbIn= iosInterface.getEndpoint(0);
                    usbOut = iosInterface.getEndpoint(1);
                } else if (iosInterface.getEndpoint(0).getDirection() == UsbConstants.USB_DIR_OUT &&
                           iosInterface.getEndpoint(1).getDirection() == UsbConstants.USB_DIR_IN) {
                    usbIn= iosInterface.getEndpoint(1);
                    usbOut = iosInterface.getEndpoint(0);
                }
            }
        }

        // When any check fails the opened connection is left as it is and false is returned.
        if (null != iosInterface && null != usbIn && null != usbOut && null != connection) {
            // The configuration is set before the interface is claimed.
            setConfiguration(device, connection, 4);
            // Claiming with force set detaches any kernel driver bound to the interface.
            if (connection.claimInterface(iosInterface, true)) {
                IOSDeviceUSB newDevice = new IOSDeviceUSB(device, iosInterface, connection, usbIn, usbOut, getContext(), this);
                mDevices.add(newDevice);
                return true;
            }
        }

        return false;
    }

    /**
     * Adds a Mux.MuxListener to the list of Mux-listeners which will be notified upon USB events from devices.
     *
     * @param listener The Mux.MuxListener to be added.
     */
    public void addMuxListener(MuxListener listener) {
        mMuxListeners.add(listener);
    }

    /**
     * This method closes the Mux by stopping all the devices and clearing the device list.
     */
    public void close() {
        for (IOSDevice d : mDevices) {
            d.stop();
        }
        mDevices.clear();
    }

    /**
     * This method returns the android Context of the application. The Context
     * will be the context sent into the constructor.
     *
     * @return The context passed into the constructor.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * This method gets a IOSDevice based on the list index supplied.
     *
     * @param i The index of the device in the list.
     * @return The IOSDevice of the specified index.
     */
    public IOSDevice getDevice(int i) {
        if (i >= 0 && i < mDevices.size()) {
            return mDevices.get(i);
        }
        return null;
    }

    /**
     * The list of all devices.
     *
     * @return A list containing all devices.
     */
    public List<IOSDevice> getDevices() {
        // The live internal list is returned, so callers' changes affect the Mux directly.
        return mDevices;
    }

    @Override
    public void onFailure(IOSDeviceUSB device) {
        signalDeviceEvent(EVENT_FAILURE, device);
    }

    @Override
    public void onPasswordProtected(IOSDevice device) {
        signalDeviceEvent(EVENT_PASSWORD_PROTECTED, device);
    }

    @Override
    public void onReady(IOSDevice device) {
        signalDeviceEvent(EVENT_READY, device);
    }

    @Override
    public void onRemove(IOSDevice device) {
        signalDeviceEvent(EVENT_REMOVED, device);
    }

    /**
     * Stops the device matching the specified USB device and removes it
     * from the device list.
     *
     * @param device The USB device to be removed.
     */
    public void removeDevice(UsbDevice device) {
        if (null == device) {
            return;
        }

        // Both branches leave the loop right after removing, which keeps the for-each iterator
        // from being advanced past a structural change.
        for (IOSDevice dev : mDevices) {
            if (dev instanceof IOSDeviceUSB) {
                IOSDeviceUSB iosDevice = (IOSDeviceUSB)dev;
                // Exact match removes before stopping; the name-only match below stops before
                // removing.
                if (device.equals(iosDevice.getUsbDevice())) {
                    mDevices.remove(iosDevice);
                    iosDevice.stop();
                    return;
                } else {
                    if (device.getDeviceName().equals(iosDevice.getUsbDevice().getDeviceName())) {
                        iosDevice.stop();
                        mDevices.remove(iosDevice);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Selects the USB configuration with the given bConfigurationValue; Apple devices offer the
     * usbmux interface only in their higher configurations, while the host usually starts them in
     * configuration 1.
     *
     * @return 0 on success, -1 when the device has no such configuration or refuses it.
     */
    private int setConfiguration(UsbDevice device, UsbDeviceConnection connection, int configurationValue) {
        for (int i = 0; i < device.getConfigurationCount(); i++) {
            UsbConfiguration configuration = device.getConfiguration(i);
            if (configuration.getId() == configurationValue) {
                return connection.setConfiguration(configuration) ? 0 : -1;
            }
        }
        TransferLog.e("No USB configuration " + configurationValue);
        return -1;
    }

    /**
     * Removes a Mux.MuxListener from the list of Mux-listeners which will no
     * longer be notified upon USB events from devices.
     *
     * @param listener The Mux.MuxListener to be removed.
     */
    public void removeMuxListener(MuxListener listener) {
        mMuxListeners.remove(listener);
    }

    /**
     * Get IOSDevice that has a UsbDevice matching the supplied device parameter.
     * @param device USB device
     * @return The Descriptor of the device.
     */
    public IOSDevice getDevice(UsbDevice device) {
        if (null == device) {
            return null;
        }

        return findDevice(device);
    }

    /**
     * Get IOSDevice that has a Bonjour name matching the supplied service parameter.
     * A new device is added if none matches.
     * @param service Bonjour full service name
     * @return The Descriptor of the device.
     */
    public IOSDeviceTCP getDevice(String service) {
        // A null name is not added; any other unknown name creates and stores a new TCP device, so
        // this lookup has a side effect.
        if (null == service) {
            return null;
        }

        IOSDeviceTCP device = findDevice(service);
        if (null == device) {
            TransferLog.d("Add new wifi device " + service);
            device = new IOSDeviceTCP(service);
            mDevices.add(device);
        }

        return device;
    }

    /**
     * Finds IOSDeviceTCP that has a Bonjour full service name matching the supplied service parameter.
     * @param service Bonjour full service name
     * @return The IOSDeviceTCP matching the specified service, or null.
     */
    private IOSDeviceTCP findDevice(String service) {
        for (int i = 0; i < mDevices.size(); i++) {
            IOSDevice dev = mDevices.get(i);
            if (dev instanceof IOSDeviceTCP) {
                IOSDeviceTCP iosdev = (IOSDeviceTCP)dev;
                // Entries with no service name are skipped and never match.
                if (null != iosdev.getBonjourFullServiceName()) {
                    if (iosdev.getBonjourFullServiceName().equals(service)) {
                        return iosdev;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Mux.MuxListener interface definition for a callback to be invoked upon
     * USB events for devices.
     */
    public interface MuxListener {
        /**
         * event is one of the EVENT_ constants defined above.
         */
        public void onDeviceEvent(int event, IOSDevice device);
    }
}
