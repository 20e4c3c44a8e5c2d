/*
 * launch is shared by AppTest for every test, and until by both test classes. The start test uses
 * both to run the whole path: it saves the settings through the UI, waits out the handshake, feeds
 * in punches and then prints the result. All waiting goes through the main looper with its clock
 * held, so the app's timers advance only through idleFor.
 */
package com.mirivo.mesend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.mirivo.mesend.stubs.EspServer;
import com.mirivo.mesend.stubs.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.time.LocalTime;
import java.util.function.BooleanSupplier;

/**
 * Starts the app on this machine, where Robolectric is its host: it does the host's part, enters
 * the event id and password through the settings, plugs in the station stand-in, has it send the
 * punches given, and prints the screen and what the ESP API stand-in recorded. No test: run it as
 * mvn test -Dtest=Start -Devent=1234 -Dpassword=titok -Dpunches=12345@10:15:30.500,204660@15:30:00
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The host's part: creates UsbService, registers its binder, starts MainActivity on the url. */
    static MainActivity launch(String url) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<UsbService> service = Robolectric.buildService(UsbService.class);
        // The activity's bindService to UsbService then receives the binder of the service built
        // here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class),
                service.get().onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.urlAddress = url;
        // onCreate runs only after the activity is set up, so the service's first search and its
        // broadcast (for example, the no-USB toast that StationTest checks) reach a running
        // screen.
        service.create();
        // Delivers the broadcasts and other work that the start-up posted.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper's due tasks, its clock held, until done holds or 10 s have passed. */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms gives about 10 s. The sleep lets the USB and HTTP threads progress,
        // and idle runs the tasks they posted without moving the clock.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last check, so a condition that became true on the final round still returns true.
        return done.getAsBoolean();
    }

    @Test
    public void start() throws Exception {
        String event = System.getProperty("event", "1234"), password = System.getProperty("password", "titok");
        EspServer esp = new EspServer(0, event, password);
        MainActivity app = launch(esp.url());
        app.bEdit.performClick();
        app.event.setText(event);
        app.pass.setText(password);
        app.bOK.performClick();
        Station station = new Station();
        station.attach(true);
        // The permission grant starts the handshake 2 s later; a station that does not answer
        // is waited for until the app's timeouts end the handshake.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            if (until(() -> !app.reader.getText().toString().endsWith("…"))) break;
        }
        int sent = 0;
        for (String punch : System.getProperty("punches", "").split(",")) {
            String[] p = punch.split("@");
            // Entries without exactly one @ are skipped. An empty punches property splits to a
            // single empty entry, so nothing is sent.
            if (p.length != 2) continue;
            station.punch(Integer.parseInt(p[0].trim()), LocalTime.parse(p[1].trim()));
            sent++;
        }
        int all = sent;
        // The result is ignored, so the summary below prints even if not everything was sent.
        until(() -> esp.punches.size() == all && app.test.getText().toString().endsWith("Elküldött: " + all));
        System.out.println("Olvasó: " + app.reader.getText());
        System.out.println(app.test.getText());
        System.out.print(app.display.getText());
        System.out.println("ESP API: " + esp.punches);
        esp.stop();
    }
}
