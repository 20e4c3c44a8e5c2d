/*
 * onCreate registers for the permission, attach and detach broadcasts and looks for a device at
 * once. Finding a device that already has permission, or receiving a granted permission broadcast,
 * leads to openDevice. openDevice claims the interface, configures the line, starts a reader
 * thread on the bulk IN endpoint and a 200 ms poll of the modem lines, and only then reports
 * success. The connection field is the shared state: while it is null, write, control and
 * readModemStatus do nothing, and close sets it back to null, which also ends the reader thread.
 * Clients bind, get the service from UsbBinder, and must call setHandler to receive anything.
 */
package com.mirivo.mesend;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;

/**
 * The bound service that owns the USB serial line to the timing station, a Silicon Labs CP210x
 * chip. It finds the station, gets permission, opens and sets up the line, hands received bytes
 * to the handler as what 0 and CTS or DSR changes as what 100 or 101, and tells the screen of its
 * state by broadcast.
 */
public class UsbService extends Service {
    /**
     * This action serves two purposes: it is carried by the PendingIntent given to
     * requestPermission, and it is in the filter that receives the answer. The other actions are
     * only broadcast outward, for the screen.
     */
    public static final String ACTION_USB_PERMISSION = "com.mirivo.mesend.USB_PERMISSION";
    public static final String ACTION_NO_USB = "com.erlausoft.usbservice.NO_USB";
    public static final String ACTION_USB_DISCONNECTED = "com.erlausoft.usbservice.USB_DISCONNECTED";
    public static final String ACTION_USB_NOT_SUPPORTED = "com.erlausoft.usbservice.USB_NOT_SUPPORTED";
    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.erlausoft.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String ACTION_USB_PERMISSION_GRANTED = "com.erlausoft.usbservice.USB_PERMISSION_GRANTED";
    /**
     * This flag is true from onCreate until onDestroy.
     */
    public static boolean SERVICE_CONNECTED = false;

    private static final int CP210X_VENDOR_ID = 0x10C4;
    // CP210x vendor requests to the interface, and the modem status bits they read.
    private static final int REQTYPE_OUT = 0x41, REQTYPE_IN = 0xC1;
    private static final int IFC_ENABLE = 0x00, SET_LINE_CTL = 0x03, GET_MDMSTS = 0x08, SET_BAUDRATE = 0x1E;
    private static final int LINE_8N1 = 0x0800, MODEM_CTS = 0x10, MODEM_DSR = 0x20;
    /**
     * The modem lines are polled every 200 ms, so a change shows up in the handler at most about
     * one period later.
     */
    private static final int POLL_MS = 200;

    private final IBinder binder = new UsbBinder();
    private final Handler pollHandler = new Handler();
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint outEndpoint;
    private Handler mHandler;
    /**
     * Holds only the CTS and DSR bits from the last read, so that poll can compare the next read
     * with it.
     */
    private int modemStatus;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) openDevice();
                    else sendBroadcast(new Intent(ACTION_USB_PERMISSION_NOT_GRANTED));
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    // An attach is ignored while a line is already open, so a second device never
                    // replaces the one in use.
                    if (connection == null) findSerialPortDevice();
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // Only the detach of the chosen device closes the line; detaching any other
                    // device is ignored. device keeps its value after close.
                    if (device != null && device.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                        close();
                        sendBroadcast(new Intent(ACTION_USB_DISCONNECTED));
                    }
                    break;
            }
        }
    };

    // Reads the CP210x modem status and reports each change of CTS or DSR.
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // readModemStatus returns 0 while the line is closed.
            int status = readModemStatus();
            if (mHandler != null) {
                // XOR leaves only the bits that changed. For example, going from 0x10 to 0x30
                // gives 0x20, so only message 101 (DSR) is sent.
                if (((status ^ modemStatus) & MODEM_CTS) != 0) mHandler.obtainMessage(100).sendToTarget();
                if (((status ^ modemStatus) & MODEM_DSR) != 0) mHandler.obtainMessage(101).sendToTarget();
            }
            // The baseline is updated even when there is no handler, so a handler set later does
            // not receive an old change.
            modemStatus = status;
            // The poll re-posts itself indefinitely. Only close, through removeCallbacks, stops
            // it.
            pollHandler.postDelayed(this, POLL_MS);
        }
    };

    public class UsbBinder extends Binder {
        public UsbService getService() {
            // The service runs in the same process as its clients, so they get this instance
            // itself rather than a proxy.
            return UsbService.this;
        }
    }

    @Override
    public void onCreate() {
        SERVICE_CONNECTED = true;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);
        // A station that is already plugged in is opened here, or its permission is requested
        // here. With no USB device at all, this broadcasts ACTION_NO_USB.
        findSerialPortDevice();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The line is closed, and the poll stopped, before the receiver goes away.
        close();
        unregisterReceiver(usbReceiver);
        SERVICE_CONNECTED = false;
    }

    public void setHandler(Handler handler) {
        // Data and line changes arriving before this call are dropped, because the reader and the
        // poll both check for a null handler.
        mHandler = handler;
    }

    public void write(byte[] data) {
        // A blocking transfer with a 1 s timeout whose result is not checked. It does nothing
        // while no line is open.
        if (connection != null) connection.bulkTransfer(outEndpoint, data, data.length, 1000);
    }

    public void changeBaudRate(int baudRate) {
        // The rate is sent as 4 bytes, least significant first. For example, 38400 is 0x9600, so
        // the bytes are 00 96 00 00.
        control(SET_BAUDRATE, 0, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(baudRate).array());
    }

    private void findSerialPortDevice() {
        Collection<UsbDevice> devices = usbManager.getDeviceList().values();
        if (devices.isEmpty()) {
            sendBroadcast(new Intent(ACTION_NO_USB));
            return;
        }
        for (UsbDevice d : devices) {
            // Only the vendor id is checked, and the first matching device is used. If no device
            // matches, the loop ends and ACTION_USB_NOT_SUPPORTED is broadcast.
            if (d.getVendorId() != CP210X_VENDOR_ID) continue;
            device = d;
            if (usbManager.hasPermission(d)) openDevice();
            else {
                // setPackage makes the answer explicit to this app. From API 31 a PendingIntent
                // must state its mutability, and it has to be mutable so that the system can add
                // the permission extras.
                Intent answer = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
                usbManager.requestPermission(d, PendingIntent.getBroadcast(this, 0, answer,
                        Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            }
            // The method returns after the first match, whether the line was opened or permission
            // is still being waited for.
            return;
        }
        sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
    }

    private void openDevice() {
        UsbInterface intf = device.getInterface(0);
        connection = usbManager.openDevice(device);
        // claimInterface with force true takes the interface from any kernel driver. If opening or
        // claiming fails, the connection is dropped and the device is reported as not supported.
        if (connection == null || !connection.claimInterface(intf, true)) {
            connection = null;
            sendBroadcast(new Intent(ACTION_USB_NOT_SUPPORTED));
            return;
        }
        UsbEndpoint inEndpoint = null;
        // Only bulk endpoints are kept, sorted by direction; if there are several in one
        // direction, the last one wins.
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) inEndpoint = ep;
            else outEndpoint = ep;
        }
        // The interface is enabled first, then the 8N1 line format is set, then the rate. Each
        // step is a vendor request through control.
        control(IFC_ENABLE, 1, null);
        control(SET_LINE_CTL, LINE_8N1, null);
        changeBaudRate(38400);
        // Reading a baseline here means the first poll reports only real changes, not the state
        // the lines already had.
        modemStatus = readModemStatus();
        read(connection, inEndpoint);
        pollHandler.postDelayed(poll, POLL_MS);
        // This is broadcast both after a granted permission and when permission was already held,
        // and only once the line is fully set up.
        sendBroadcast(new Intent(ACTION_USB_PERMISSION_GRANTED));
    }

    private void close() {
        // The poll is stopped first. Closing the connection then makes requestWait in the reader
        // thread fail, which ends its loop.
        pollHandler.removeCallbacks(poll);
        if (connection != null) connection.close();
        connection = null;
    }

    private void control(int request, int value, byte[] data) {
        if (connection != null)
            connection.controlTransfer(REQTYPE_OUT, request, value, 0, data, data == null ? 0 : data.length, 1000);
    }

    private int readModemStatus() {
        byte[] status = new byte[1];
        if (connection != null) connection.controlTransfer(REQTYPE_IN, GET_MDMSTS, 0, 0, status, 1, 1000);
        // If the transfer does not happen or fails, the byte stays 0. Only the CTS and DSR bits
        // are kept, so the result is one of 0, 0x10, 0x20 or 0x30.
        return status[0] & (MODEM_CTS | MODEM_DSR);
    }

    // Hands each chunk read on the bulk IN endpoint to the handler, until the line is closed.
    private void read(final UsbDeviceConnection line, final UsbEndpoint in) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UsbRequest request = new UsbRequest();
                request.initialize(line, in);
                ByteBuffer buffer = ByteBuffer.allocate(in.getMaxPacketSize());
                // Each pass queues the buffer and waits for it. requestWait returns a different
                // result, such as null once the line is closed, and that ends the loop.
                while (request.queue(buffer, buffer.capacity()) && line.requestWait() == request) {
                    // After a completion, position is the number of bytes received. Empty
                    // completions are skipped, and the bytes are copied so that the buffer can be
                    // reused.
                    if (buffer.position() > 0 && mHandler != null)
                        mHandler.obtainMessage(0, Arrays.copyOf(buffer.array(), buffer.position())).sendToTarget();
                    buffer.clear();
                }
                request.close();
            }
        }).start();
    }
}
