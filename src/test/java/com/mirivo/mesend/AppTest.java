/*
 * Base class for the Robolectric tests. Before each test it resets the lifecycle factory, saves
 * event 1234, password titok and control 105, starts EspServer on a free port with those same
 * credentials, and launches the app against it; after each test it stops the server.
 */
package com.mirivo.mesend;

import android.arch.lifecycle.ViewModelProvider;

import com.mirivo.mesend.stubs.EspServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app with saved settings and the ESP API stand-in running. */
public abstract class AppTest {
    EspServer esp;
    MainActivity app;

    @Before
    public void setUp() throws Exception {
        // The lifecycle library keeps the first test's Application in a static factory.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // commit writes synchronously, so MainActivity reads these values as soon as it is
        // launched.
        RuntimeEnvironment.getApplication().getSharedPreferences("MEInfo", 0).edit()
                .putString("EventId", "1234").putString("Password", "titok").putString("chId", "105").commit();
        // Port 0 takes any free port. Subclasses may replace esp, and tearDown stops whichever
        // server is current.
        esp = new EspServer(0, "1234", "titok");
        app = Start.launch(esp.url());
    }

    @After
    public void tearDown() {
        // Only the HTTP server is stopped here; the activity and the service are left as they are.
        esp.stop();
    }
}
