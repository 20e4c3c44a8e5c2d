/*
 * Drives the USB side through a Station object attached to the shadow UsbManager. Covers the
 * toasts for each USB event, the handshake and the reader summary it leaves, the rate probe, clock
 * setting, and decoding punch frames into display lines and queued records. The looper clock is
 * held, so the handshake's 2 s delay and its timeouts advance only through idle, while until waits
 * for the reader thread's results.
 */
package com.mirivo.mesend;

import static com.mirivo.mesend.Start.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.mirivo.mesend.stubs.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StationTest extends AppTest {
    /**
     * JUnit makes a new instance per test, so each test starts with a fresh Station at its default
     * settings.
     */
    private final Station station = new Station();


    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String reader() {
        return app.reader.getText().toString();
    }

    // Plugs the station in and waits, the looper's clock held, until the handshake ends.
    private boolean handshake(Station s) throws InterruptedException {
        // attach(true) plugs the station in already granted, so the service opens the line without
        // asking.
        s.attach(true);
        // The handshake starts 2 s after the grant, so this moves the clock past that point.
        idle(2000);
        return until(() -> !reader().endsWith("…"));
    }

    @Test
    public void usbEventsEachShowTheirToast() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No device was present when the service was created, so the first toast is the no-USB
        // one.
        assertEquals("Nincs USB eszköz", ShadowToast.getTextOfLatestToast());

        // A vendor id other than 0x10C4 is skipped by findSerialPortDevice, so the service reports
        // the device as not supported.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(Station.device(0x0403), true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle(0);
        assertEquals("Nem támogatott USB eszköz", ShadowToast.getTextOfLatestToast());

        // attach(false) plugs the station in without permission, so the test can send both
        // permission answers itself.
        station.attach(false);
        context.sendBroadcast(new Intent(UsbService.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle(0);
        assertEquals("Nincs engedély az USB eszközhöz", ShadowToast.getTextOfLatestToast());

        context.sendBroadcast(new Intent(UsbService.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle(0);
        assertEquals("USB eszköz engedélyezve", ShadowToast.getTextOfLatestToast());
        // The granted answer opened the line; 2 s later the handshake runs and fills in the reader
        // text.
        idle(2000);
        assertTrue(until(() -> reader().equals("SI kontroll (31) RENDBEN")));

        station.detach();
        idle(0);
        assertEquals("Az USB eszköz leválasztva", ShadowToast.getTextOfLatestToast());
        // The detach closes the line and the screen drops back to no reader.
        assertEquals("Nincs olvasó", reader());
    }

    @Test
    public void handshakeShowsTheStationSummary() throws Exception {
        assertTrue(handshake(station));
        assertEquals("SI kontroll (31) RENDBEN", reader());
    }

    @Test
    public void stationWithAClearFlagBitOrAnUnknownModeIsNotReady() throws Exception {
        station.type = 0;
        station.flags = 2;
        assertTrue(handshake(station));
        // With these type and flags values the summary lists LM:1 and leaves out RENDBEN.
        assertEquals("SI kontroll (31) LM:1 ", reader());

        station.detach();
        Station unknown = new Station();
        unknown.mode = 5;
        assertTrue(handshake(unknown));
        assertEquals("Hibás módú SI doboz ", reader());
    }

    @Test
    public void stationClockMoreThan5sOffIsSetToThePhoneTime() throws Exception {
        // The station clock runs an hour (3,600,000 ms) behind. The handshake should set it to
        // within 1 s of the phone's time.
        station.clockOffset = -3600000;
        assertTrue(handshake(station));
        assertEquals("SI kontroll (31) RENDBEN", reader());
        assertTrue(Math.abs(station.clock().getTimeInMillis() - System.currentTimeMillis()) < 1000);
    }

    @Test
    public void stationAt4800IsFoundAfterTheProbeAt38400() throws Exception {
        station.baud = 4800;
        station.attach(true);
        // At 3.6 s the probe at 38400 has had no answer and the reader is still searching; the
        // next attempt finds the station at 4800.
        idle(2000 + 1600);
        assertEquals("Olvasó keresése…", reader());
        assertTrue(until(() -> reader().equals("SI kontroll (31) RENDBEN")));
    }

    @Test
    public void stationThatNeverAnswersEndsInNoReader() {
        station.baud = 9600;
        station.attach(true);
        idle(2000 + 1600);
        assertEquals("Olvasó keresése…", reader());
        // After another 2 s of looper time, no probed rate has been answered, so the search gives
        // up.
        idle(2000);
        assertEquals("Nincs olvasó", reader());
    }

    @Test
    public void punchIsLoggedAndQueuedWithCardControlAndTime() throws Exception {
        assertTrue(handshake(station));
        station.punch(12345, LocalTime.parse("10:15:30.500"));
        station.punch(204660, LocalTime.parse("15:30:00"));
        station.punch(690701, LocalTime.parse("23:59:59.250"));
        assertTrue(until(() -> app.display.getText().toString().split("\n").length == 3));
        app.bEdit.performClick();
        app.chid.setText("");
        // Clearing the control id makes the next punch use the station's own code, 31, written as
        // 031.
        app.bOK.performClick();
        station.punch(7001234, LocalTime.parse("08:00:01"));
        assertTrue(until(() -> app.display.getText().toString().split("\n").length == 4));

        // Punches carry only a time of day, so the expected lines use today's date.
        String today = new SimpleDateFormat("yyyy-MM-dd ", Locale.getDefault()).format(Calendar.getInstance().getTime());
        // Each display line has the card right-aligned in 8 characters, the control in 6, and then
        // the date and time to the millisecond.
        assertEquals("   12345    105  " + today + "10:15:30.500\n"
                + "  204660    105  " + today + "15:30:00.000\n"
                + "  690701    105  " + today + "23:59:59.250\n"
                + " 7001234    031  " + today + "08:00:01.000\n", app.display.getText().toString());
        List<Queue> queued = ViewModelProviders.of(app).get(MainViewModel.class).GetAllItem();
        assertEquals(4, queued.size());
        Queue last = queued.get(3);
        assertEquals("7001234", last.chip);
        assertEquals("031", last.chk);
        assertEquals(1234, last.gid);
        assertEquals(today + "08:00:01.000", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(last.ts));
    }

    @Test
    public void frameWithAWrongCheckByteIsDropped() throws Exception {
        assertTrue(handshake(station));
        // Only the next frame carries a wrong check byte; the frame after it is correct again.
        station.badCheck = true;
        station.punch(12345, LocalTime.parse("10:15:30"));
        station.badCheck = false;
        station.punch(22222, LocalTime.parse("10:15:31"));
        assertTrue(until(() -> app.display.getText().length() > 0));
        assertTrue(app.display.getText().toString().startsWith("   22222 "));
        // Only the frame with the correct check byte reached the display.
        assertEquals(1, app.display.getText().toString().split("\n").length);
    }

    @Test
    public void ctsAndDsrChangesShowToasts() {
        // idle(0) delivers the grant so the line opens and the 200 ms poll starts, without waiting
        // for the handshake.
        station.attach(true);
        idle(0);
        station.modemStatus = 0x10;
        // 300 ms covers at least one poll, which sees CTS (0x10) change.
        idle(300);
        assertEquals("A CTS vonal megváltozott", ShadowToast.getTextOfLatestToast());
        // 0x30 keeps CTS and adds DSR, so only a DSR change is reported.
        station.modemStatus = 0x30;
        idle(300);
        assertEquals("A DSR vonal megváltozott", ShadowToast.getTextOfLatestToast());
    }
}
