/*
 * Plays a timing station on a CP210x USB serial line for Robolectric tests. attach() registers the
 * device with the shadow UsbManager and broadcasts it. When the app claims the interface, Line
 * hands itself to the attached station. The station's reader thread then checks incoming frames
 * and answers through a queue, which a writer thread drains into the shadow connection. Replies
 * follow the public fields, such as mode, number, clockOffset and baud.
 */
package com.mirivo.mesend.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the timing station, a device that can't be had here: an SI-style punch station
 * behind a Silicon Labs CP210x USB serial chip, plugged in through Robolectric's USB shadows.
 * It reads the app's command frames (0xFF, 0x02, cmd, len, params, check, 0x03), drops those whose
 * check bytes are wrong, and answers from its own state and clock: the probe (0xF0), the system
 * config (0x83), get time (0xF7) and set time (0xF6). It sends a punch frame (0xD3) for a card
 * and a time of day. It answers only while the line runs at its own baud rate.
 * {@link Line}, named in robolectric.properties, is the chip's end of the line.
 */
public class Station {
    public static final int CP210X = 0x10C4;
    private static Station attached;

    public int mode = 2;            // 2 control, 3 start, 4 finish, 7 clear, 10 check
    public int number = 31;         // 0..511
    public int flags = 3;           // bit 0 extended protocol, bit 1 auto send
    public int type = 37272;
    public int baud = 38400;
    public long clockOffset;        // the station's clock minus the phone's, in ms
    public int modemStatus;         // CP210x modem status: CTS 0x10, DSR 0x20
    public boolean badCheck;        // spoil the check bytes of the frames it sends

    private final UsbDevice device = device(CP210X);
    private volatile int lineBaud;
    private BlockingQueue<byte[]> out;
    private int punches;

    /** A full-speed USB serial device of the given vendor with one bulk IN and one bulk OUT endpoint. */
    public static UsbDevice device(int vendorId) {
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{intf});
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + (vendorId & 7), vendorId, 0xEA60, 0, 0, 0, null,
                null, "1.00", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Every device built here reports the same serial, "0001", whichever
                        // package asks, where a real device reports its own.
                        return "0001";
                    }
                });
    }

    /** Plugs the station in, as the system tells of it: the permission as given. */
    public void attach(boolean permission) {
        attached = this;
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    public void detach() {
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    /** The station's clock now. */
    public Calendar clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return c;
    }

    /** Sends the punch of a card at a time of day of today. */
    public void punch(int card, LocalTime time) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, time.getHour());
        c.set(Calendar.MINUTE, time.getMinute());
        c.set(Calendar.SECOND, time.getSecond());
        c.set(Calendar.MILLISECOND, time.getNano() / 1000000);
        byte[] t = clockBytes(c);
        // SI5-style cards keep a series (1 to 4) and a 16-bit number; later cards use three bytes.
        int series = card < 500000 ? Math.max(1, card / 100000) : card >> 16;
        int low = card < 500000 ? card % 100000 : card;
        punches++;
        send(0xD3, (byte) (card >> 24), (byte) series, (byte) (low >> 8), (byte) low,
                t[3], t[4], t[5], t[6], (byte) (punches >> 16), (byte) (punches >> 8), (byte) punches);
    }

    // The date and time as the app reads and writes them: year in the century, month as
    // Calendar.MONTH, day, day of week * 2 + afternoon bit, seconds in the half day, 1/256 s.
    private static byte[] clockBytes(Calendar c) {
        int s = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
        return new byte[]{(byte) (c.get(Calendar.YEAR) % 100), (byte) c.get(Calendar.MONTH),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) ((c.get(Calendar.DAY_OF_WEEK) - 1) * 2 + s / 43200),
                (byte) ((s % 43200) >> 8), (byte) (s % 43200), (byte) (c.get(Calendar.MILLISECOND) * 256 / 1000)};
    }

    private void answer(int cmd, byte[] p) {
        switch (cmd) {
            case 0xF0:
                send(0xF0, p);
                break;
            case 0x83:
                byte[] memory = new byte[256];
                memory[0x0B] = (byte) (type >> 8);
                memory[0x0C] = (byte) type;
                memory[0x71] = (byte) mode;
                memory[0x72] = (byte) number;
                memory[0x73] = (byte) ((number >> 8 & 1) << 6);
                memory[0x74] = (byte) flags;
                int from = p[0] & 0xff;
                byte[] reply = new byte[1 + (p[1] & 0xff)];
                reply[0] = p[0];
                System.arraycopy(memory, from, reply, 1, Math.min(reply.length - 1, 256 - from));
                send(0x83, reply);
                break;
            case 0xF7:
                send(0xF7, clockBytes(clock()));
                break;
            case 0xF6:
                Calendar c = Calendar.getInstance();
                c.set(2000 + (p[0] & 0xff), p[1], p[2], 0, 0, 0);
                c.set(Calendar.MILLISECOND, (p[6] & 0xff) * 1000 / 256);
                c.add(Calendar.SECOND, (p[3] & 1) * 43200 + ((p[4] & 0xff) << 8) + (p[5] & 0xff));
                clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                send(0xF6, clockBytes(clock()));
                break;
        }
    }

    // Frames 0x02, cmd, len, station number (2 bytes) and data, check, 0x03.
    private void send(int cmd, byte... data) {
        byte[] f = new byte[data.length + 8];
        f[0] = 2;
        f[1] = (byte) cmd;
        f[2] = (byte) (data.length + 2);
        f[3] = (byte) (number >> 8);
        f[4] = (byte) number;
        System.arraycopy(data, 0, f, 5, data.length);
        int check = check(f, 1, data.length + 4) ^ (badCheck ? 1 : 0);
        f[f.length - 3] = (byte) (check >> 8);
        f[f.length - 2] = (byte) check;
        f[f.length - 1] = 3;
        out.add(f);
    }

    /**
     * The 16-bit check over n bytes: the first two seed the register, then the rest, padded with
     * zero bytes to n / 2 more words, go in bit by bit, MSB first, with polynomial 0x8005.
     */
    static int check(byte[] b, int off, int n) {
        if (n < 2) return 0;
        int reg = (b[off] & 0xff) << 8 | (b[off + 1] & 0xff);
        if (n == 2) return reg;
        for (int bit = 0; bit < n / 2 * 16; bit++) {
            int at = 2 + bit / 8;
            int in = at < n ? b[off + at] >> (7 - bit % 8) & 1 : 0;
            boolean carry = (reg & 0x8000) != 0;
            reg = (reg << 1 | in) & 0xffff;
            if (carry) reg ^= 0x8005;
        }
        return reg;
    }

    // Runs while the app holds the line: one thread reads its frames, one writes the replies
    // (Robolectric's pipes need a writer that lives on).
    private void connect(Line line) {
        BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        out = queue;
        DataInputStream in = new DataInputStream(line.getOutgoingDataStream());
        daemon(() -> {
            try {
                while (attached == this) {
                    // Robolectric's pipe wakes a waiting reader only once a second: look more often.
                    if (in.available() == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    if (in.readUnsignedByte() != 2) continue;
                    byte[] f = new byte[2];
                    in.readFully(f);
                    f = Arrays.copyOf(f, (f[1] & 0xff) + 5);
                    in.readFully(f, 2, f.length - 2);
                    int check = check(f, 0, f.length - 3);
                    if (f[f.length - 3] == (byte) (check >> 8) && f[f.length - 2] == (byte) check
                            && f[f.length - 1] == 3 && lineBaud == baud)
                        answer(f[0] & 0xff, Arrays.copyOfRange(f, 2, f.length - 3));
                }
            } catch (IOException | InterruptedException e) {
                // the line is closed
            }
        });
        daemon(() -> {
            try {
                while (true) {
                    byte[] f = queue.take();
                    // Robolectric's UsbRequest returns only full 64-byte packets, where the chip
                    // would end a transfer with a short one, so the last packet is filled with zeros.
                    for (int off = 0; off < f.length; off += 64) {
                        byte[] packet = Arrays.copyOfRange(f, off, off + 64);
                        while (true) {
                            try {
                                line.writeIncomingData(packet);
                                break;
                            } catch (IllegalStateException notReading) {
                                Thread.sleep(10);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // stopped
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "station");
        t.setDaemon(true);
        t.start();
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The CP210x end of the line: it takes the baud rate and reports the station's modem status. */
    @Implements(UsbDeviceConnection.class)
    public static class Line extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            boolean claimed = super.claimInterface(intf, force);
            attached.connect(this);
            return claimed;
        }

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                      int length, int timeout) {
            if (request == 0x1E) attached.lineBaud = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (request == 0x08) buffer[0] = (byte) attached.modemStatus;
            // Every control transfer reports the full requested length and never fails, and
            // requests other than 0x1E and 0x08 change nothing here, whereas a real
            // UsbDeviceConnection returns a negative value when a transfer fails.
            return length;
        }
    }
}
