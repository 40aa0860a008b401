package com.velnenor.xperiatransfermobile2.standin.iphone;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the phone's USB host stack (stubs/host): Robolectric shadows of UsbManager,
 * UsbDeviceConnection and UsbRequest that carry the app's asynchronous bulk transfers to the
 * stand-in {@link IPhone} plugged into this phone, the way the kernel's usbfs carries them to a
 * real device. An OUT request hands its bytes to the device at once; an IN request waits until
 * the device has a transfer for the host and is then completed by {@code requestWait}, which
 * fills the request's buffer from offset 0 and sets its position to the length, as Android does
 * for {@code queue(ByteBuffer, int)}. Opening a device needs the user's permission; asking for it
 * is answered as the user who ticked "allow" in the system's USB dialog, or "deny" once a test's
 * own call has the user refuse.
 * Registered in src/test/resources/robolectric.properties.
 */
public final class UsbHost {

    private UsbHost() {
    }

    /** UsbManager with permission checks and the system's permission dialog. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {

        private static boolean sAllows = true;

        /** The user's answer in the system's USB dialog from now on. */
        public static void setAllows(boolean allows) {
            sAllows = allows;
        }

        @Override
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            if (!hasPermission(device)) {
                throw new SecurityException("User has not given permission to device " + device);
            }
            return super.openDevice(device);
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            if (sAllows) {
                grantPermission(device);
            }
            Intent result = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, sAllows);
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, result);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An open connection to a device: bulk requests, serial number, configuration. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @RealObject
        private UsbDeviceConnection mReal;

        /** Guards the request queues; the device never waits on it while holding its own locks. */
        private final Object mLock = new Object();

        /** OUT requests that are done, to be handed back by requestWait. */
        private final Deque<UsbRequest> mDone = new ArrayDeque<UsbRequest>();

        /** IN requests waiting for the device. */
        private final Deque<UsbRequest> mPendingIn = new ArrayDeque<UsbRequest>();

        private volatile boolean mClosed;

        IPhone device() {
            UsbDevice usbDevice = ReflectionHelpers.getField(mReal, "mDevice");
            return IPhone.get(usbDevice.getDeviceName());
        }

        @Implementation
        protected String getSerial() {
            IPhone phone = device();
            return phone == null ? null : phone.getSerial();
        }

        @Implementation
        protected int getFileDescriptor() {
            return mClosed ? -1 : 3;
        }

        @Implementation
        protected boolean setConfiguration(UsbConfiguration configuration) {
            return device() != null && configuration.getId() == IPhone.USBMUX_CONFIGURATION;
        }

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return !mClosed && device() != null;
        }

        @Implementation
        protected void close() {
            IPhone phone = device();
            mClosed = true;
            deviceHasData();
            if (phone != null) {
                phone.hostClosed();
            }
        }

        boolean queued(UsbRequest request, ByteBuffer buffer, int length) {
            if (mClosed) {
                return false;
            }
            if (request.getEndpoint().getDirection() == UsbConstants.USB_DIR_OUT) {
                IPhone phone = device();
                if (phone != null) {
                    byte[] data = new byte[length];
                    System.arraycopy(buffer.array(), 0, data, 0, length);
                    phone.fromHost(this, data);
                }
                synchronized (mLock) {
                    mDone.add(request);
                    mLock.notifyAll();
                }
            } else {
                synchronized (mLock) {
                    mPendingIn.add(request);
                    mLock.notifyAll();
                }
            }
            return true;
        }

        /** Wakes requestWait because the device has data for the host. */
        void deviceHasData() {
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }

        @Implementation
        protected UsbRequest requestWait() {
            synchronized (mLock) {
                while (!mClosed) {
                    if (!mDone.isEmpty()) {
                        return mDone.poll();
                    }
                    IPhone phone = device();
                    if (phone == null) {
                        return null;
                    }
                    if (!mPendingIn.isEmpty()) {
                        UsbRequest request = mPendingIn.peek();
                        ByteBuffer buffer = ReflectionHelpers.getField(request, "mBuffer");
                        int length = ReflectionHelpers.getField(request, "mLength");
                        int read = phone.toHost(buffer.array(), length);
                        if (read > 0) {
                            mPendingIn.poll();
                            buffer.position(read);
                            return request;
                        }
                    }
                    try {
                        mLock.wait(200);
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                return null;
            }
        }
    }

    /** A bulk transfer request on one endpoint. */
    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject
        private UsbRequest mReal;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            ReflectionHelpers.setField(mReal, "mEndpoint", endpoint);
            ReflectionHelpers.setField(mReal, "mConnection", connection);
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            UsbDeviceConnection connection = ReflectionHelpers.getField(mReal, "mConnection");
            Connection shadow = org.robolectric.shadow.api.Shadow.extract(connection);
            ReflectionHelpers.setField(mReal, "mBuffer", buffer);
            ReflectionHelpers.setField(mReal, "mLength", length);
            return shadow.queued(mReal, buffer, length);
        }

        @Implementation
        protected void close() {
            ReflectionHelpers.setField(mReal, "mConnection", null);
        }
    }
}
