/*
 * Drives MainActivity through its buttons and checks the fields, the counter text, the toasts, the
 * exported CSV and the MainViewModel rows. store() reaches the same view model the activity uses,
 * and record() puts rows straight into it, so tests can start from a known queue. Sending is
 * checked against EspServer: what it recorded, the reply stored in res, the 60 s retry after a
 * failed send, and a refused password. The counter texts are compared exactly as the activity
 * writes them.
 */
package com.mirivo.mesend;

import static com.mirivo.mesend.Start.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.mirivo.mesend.stubs.EspServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {


    private MainViewModel store() {
        // ViewModelProviders keeps one instance per activity, so this is the store the activity
        // itself uses.
        return ViewModelProviders.of(app).get(MainViewModel.class);
    }

    private Queue record(String chip, int stat) {
        Queue q = new Queue();
        q.gid = 1234;
        q.pwd = "titok";
        q.chip = chip;
        q.chk = "105";
        // All records share one fixed ts, so the expected CSV time can be computed from it.
        q.ts = new Date(1765791330500L);
        q.stat = stat;
        // InsertItem sets q.id, and the tests use it to build expected rows and to compare ids.
        store().InsertItem(q);
        return q;
    }

    @Test
    public void startShowsSavedSettingsLockedWithCounters() {
        assertEquals("1234", app.event.getText().toString());
        assertEquals("titok", app.pass.getText().toString());
        assertEquals("105", app.chid.getText().toString());
        assertFalse(app.event.isEnabled() || app.pass.isEnabled() || app.chid.isEnabled());
        assertEquals("Várakozó: 0, Elküldött: 0", app.test.getText().toString());
    }

    @Test
    public void editSavesWithOkAndCancelRestoresSaved() {
        app.bEdit.performClick();
        assertTrue(app.event.isEnabled() && app.pass.isEnabled() && app.chid.isEnabled());
        assertEquals(View.VISIBLE, app.bOK.getVisibility());
        app.event.setText("42");
        // An empty control id is accepted, as the later relaunch shows.
        app.chid.setText("");
        app.bOK.performClick();
        assertFalse(app.event.isEnabled());
        assertEquals(View.VISIBLE, app.bEdit.getVisibility());

        app.bEdit.performClick();
        app.event.setText("99");
        // Cancel brings back the last saved value (42), not the edited 99.
        app.bCancel.performClick();
        assertEquals("42", app.event.getText().toString());
        assertFalse(app.event.isEnabled());
        assertEquals(View.INVISIBLE, app.bCancel.getVisibility());

        // A fresh launch reads the saved settings, which proves that OK stored them.
        MainActivity again = Start.launch(esp.url());
        assertEquals("42", again.event.getText().toString());
        assertEquals("titok", again.pass.getText().toString());
        assertEquals("", again.chid.getText().toString());
    }

    @Test
    public void saveWritesEveryRecordToThePickedCsvDocument() throws Exception {
        Queue waiting = record("12345", 0);
        Queue sent = record("204660", 200);
        sent.res = "{\"total\":1}";
        // res was set after the insert, so it must be written back before the export.
        store().UpdateItem(sent);
        // With the permission already granted, the button goes straight to the document picker.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.bMent.performClick();
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("text/csv", pick.getType());

        Uri uri = Uri.parse("content://documents/me_data.csv");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // From here, writes the app makes to this uri land in the byte array.
        shadowOf(app.getContentResolver()).registerOutputStream(uri, file);
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The time is formatted in the default locale with the pattern the test expects the app to
        // use.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(waiting.ts);
        // The expected CSV has a header, semicolon separators, CRLF line ends and rows in id
        // order; a res that was never set is written as null.
        assertEquals("ID;GID;PWD;CHIP;CHK;TIME;STAT;RES\r\n"
                + waiting.id + ";1234;titok;12345;105;" + time + ";0;null\r\n"
                + sent.id + ";1234;titok;204660;105;" + time + ";200;{\"total\":1}\r\n", file.toString("UTF-8"));
    }

    @Test
    public void saveWithoutStoragePermissionOnlyAsksForIt() {
        app.bMent.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        // Nothing else was started, so no picker opened while the permission was missing.
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void deleteAfterConfirmationEmptiesTheQueue() {
        record("12345", 0);
        record("204660", 200);
        app.bTorol.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the confirmation posted to the main looper before the store is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store().GetAllItem().isEmpty());
        assertEquals("Várakozó: 0, Elküldött: 0", app.test.getText().toString());
    }

    @Test
    public void storeGivesTheOldestWaitingRecordAndCountsSentOnes() {
        Queue first = record("12345", 0);
        Queue second = record("204660", 0);
        // Both records are waiting, so the one with the lower id comes first.
        assertEquals(first.id, store().NextReq().id);
        first.stat = 200;
        store().UpdateItem(first);
        // After first is marked 200, one record is waiting and one is sent, and NextReq moves on
        // to second.
        assertEquals(1, store().CountOfReq());
        assertEquals(1, store().CountOfRep());
        assertEquals(second.id, store().NextReq().id);
    }

    @Test
    public void testPunchesAreEachSentOnceToTheApiAndCounted() throws Exception {
        app.bTest2.performClick();
        app.bTest2.performClick();
        // until runs the posted tasks while the sending threads work, for up to about 10 s.
        assertTrue(until(() -> app.test.getText().toString().equals("Várakozó: 0  Elküldött: 2")));
        // Waiting a little longer before counting catches a duplicate send that arrives late.
        Thread.sleep(500);
        assertEquals(2, esp.punches.size());
        Queue sent = store().GetAllItem().get(0);
        JSONObject punch = esp.punches.get(0);
        assertEquals("1234", punch.getString("gi"));
        assertEquals("titok", punch.getString("pw"));
        // The test punch carries card 690701 and control 039, not the saved control 105.
        assertEquals("690701", punch.getString("ch"));
        assertEquals("039", punch.getString("cp"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(sent.ts),
                punch.getString("tm"));
        assertEquals(200, sent.stat);
        // res holds the server's JSON reply. A total of 1 in the first record shows it was sent
        // before the second record arrived.
        assertEquals(1, new JSONObject(sent.res).getInt("total"));
    }

    @Test
    public void punchWithoutAnEventIdIsNotQueued() {
        app.bEdit.performClick();
        app.event.setText("");
        app.bOK.performClick();
        app.bTest2.performClick();
        assertEquals(0, store().CountOfReq());
        // The punch is refused before it is queued, with this toast.
        assertEquals("Hibás esemény azonosító", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedSendStaysQueuedAndIsRetried60sLater() throws Exception {
        // The port is kept so that a new server can later come up at the same url.
        int port = esp.port();
        esp.stop();
        app.bTest2.performClick();
        // The failed send schedules a retry. Its time, beyond now plus 59 s, matches the 60 s
        // delay.
        assertTrue(until(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                > SystemClock.uptimeMillis() + 59000));
        assertEquals(1, store().CountOfReq());

        esp = new EspServer(port, "1234", "titok");
        // Advancing the paused looper clock by 60 s runs the scheduled retry against the new
        // server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(until(() -> app.test.getText().toString().equals("Várakozó: 0  Elküldött: 1")));
        assertEquals(1, esp.punches.size());
    }

    @Test
    public void refusedPasswordLeavesTheRecordQueued() throws Exception {
        esp.stop();
        esp = new EspServer(0, "1234", "other");
        // urlAddress is changed directly, because the new server listens on a different free port.
        app.urlAddress = esp.url();
        app.bTest2.performClick();
        assertTrue(until(() -> app.test.getText().toString().equals("Várakozó: 1  Elküldött: 0")));
        assertTrue(esp.punches.isEmpty());
        // A refused send leaves stat at 0, so the record is still the next one waiting.
        assertEquals(0, store().NextReq().stat);
    }
}
