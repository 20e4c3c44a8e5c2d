/*
 * Turns punches read from a USB serial reader into records that are queued in a local store and
 * posted to an HTTP API as JSON. The screen also holds the event settings, a punch log and CSV
 * export. The activity binds UsbService on resume and listens for its USB broadcasts. A
 * permission-granted broadcast starts the nested handler's connection sequence, which sends framed
 * commands and advances Stat on each valid reply: probe at 38400 baud, falling back to 4800 on
 * timeout, read the config, read and if needed set the device clock, then wait for punch frames.
 * Each punch is logged, inserted through MainViewModel with the settings kept in
 * SharedPreferences, and sent by TrySend on a worker thread that retries a minute after a failed
 * post.
 */
package com.mirivo.mesend;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Single click listener for every button, owner of the stored settings and of the MyHandler that
 * runs the reader protocol and the upload queue.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * event, pass and chid are the settings fields, editable only between bEdit and bOK or
     * bCancel. display is the scrolling punch log, reader shows the connection status, and test
     * shows the pending and sent counts.
     */
    TextView event, pass, chid, display, reader, test;
    Button bEdit, bCancel, bOK, bMent, bTorol, bTest2;
    /**
     * Every read and write of queued records goes through this, from the UI thread and from the
     * upload thread alike.
     */
    private MainViewModel mViewModel;       // ViewModel

    /**
     * Shared by both buttons of the delete confirmation dialog: only the positive answer wipes the
     * stored records, and the negative one just closes it.
     */
    DialogInterface.OnClickListener TorolKerd = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int choice) {
            switch (choice) {
                case DialogInterface.BUTTON_POSITIVE:
                    ClearData();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * Endpoint that every queued record is POSTed to in TrySend.
     */
    String urlAddress = "https://esp-api.example/esp/api/";
    String eventId = "";    // ESP event id
    String password = "";   // ESP password
    /**
     * When left empty, a punch uses the reader's station number padded to three digits instead,
     * for example 31 becomes "031".
     */
    String chId = "";       // Default cp
    /**
     * Written by the upload thread: reset to false before each attempt and set true only after the
     * reply is read and the record updated, so it decides whether the loop goes on or schedules a
     * retry.
     */
    Boolean LastOK = false;
    /**
     * Created in onCreate, before onResume binds the service, and handed to UsbService on connect
     * so device data and line-state changes arrive as messages on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private MyHandler mHandler;
    /**
     * Null until the binding completes and again after a disconnect; StartConnect and SendCommand
     * check it before touching the device.
     */
    private UsbService usbService;
    /**
     * Station number decoded from the config reply or a punch frame; shown in the status text and
     * used as the default cp.
     */
    private int SIId = 0;
    /**
     * Tags the create-document request so onActivityResult can tell its answer apart.
     */
    private static final int REQUEST_CODE_OPEN_DIRECTORY = 31579;

    /**
     * Reacts to the USB broadcasts of UsbService. A disconnect resets the protocol to idle.
     * Permission granted schedules the first timer tick after 2 s, which finds Stat 0 and calls
     * StartConnect.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Objects.requireNonNull makes an intent without an action throw NullPointerException
            // rather than fall through the switch.
            switch (Objects.requireNonNull(intent.getAction())) {
                case UsbService.ACTION_NO_USB:
                    Toast.makeText(context, R.string.no_usb_device, Toast.LENGTH_SHORT).show();
                    break;
                case UsbService.ACTION_USB_DISCONNECTED:
                    Toast.makeText(context, R.string.usb_disconnect, Toast.LENGTH_SHORT).show();
                    mHandler.StopConnect();
                    break;
                case UsbService.ACTION_USB_NOT_SUPPORTED:
                    Toast.makeText(context, R.string.usb_device_not_supported, Toast.LENGTH_SHORT).show();
                    break;
                case UsbService.ACTION_USB_PERMISSION_NOT_GRANTED:
                    Toast.makeText(context, R.string.usb_no_grant, Toast.LENGTH_SHORT).show();
                    break;
                case UsbService.ACTION_USB_PERMISSION_GRANTED:
                    Toast.makeText(context, R.string.usb_ok, Toast.LENGTH_SHORT).show();
                    mHandler.timerHandler.postDelayed(mHandler.timerRunnable, 2000);
                    break;
            }
        }
    };

    /**
     * Once bound, passes mHandler to the service so the bytes it reads are posted back to
     * handleMessage.
     */
    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            usbService = ((UsbService.UsbBinder) arg1).getService();
            usbService.setHandler(mHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            usbService = null;
        }
    };

    /**
     * Paired with onPause, which undoes both steps; the pair must stay balanced, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        setFilters();  // Start listening notifications from UsbService
        // Calls the private overload below, which starts the service if needed and then binds it.
        startService(usbConnection);
    }
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mUsbReceiver);
        unbindService(usbConnection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        display = findViewById(R.id.tLog);
        display.setMovementMethod(new ScrollingMovementMethod());

        // Get ViewModel instance
        mViewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        mViewModel.createDb();

        mHandler = new MyHandler(this);

        event = findViewById(R.id.eEventId);
        // The settings fields stay read-only until bEdit is pressed.
        event.setEnabled(false);
        pass = findViewById(R.id.ePass);
        pass.setEnabled(false);
        chid = findViewById(R.id.eCp);
        chid.setEnabled(false);
        reader = findViewById(R.id.lReader);
        display = findViewById(R.id.tLog); display.setMovementMethod(new ScrollingMovementMethod()); display.requestFocus();
        test = findViewById(R.id.lTest);
        // CountOfReq is the number of records still waiting to be sent and CountOfRep the number
        // already answered; the same text is refreshed by ClearData and after each upload attempt.
        test.setText(String.format(Locale.getDefault(), "Várakozó: %d, Elküldött: %d", mViewModel.CountOfReq(),mViewModel.CountOfRep()));

        bEdit = findViewById(R.id.bEdit); bEdit.setOnClickListener(this); bEdit.requestFocus();
        bOK = findViewById(R.id.bOK); bOK.setOnClickListener(this);
        bCancel = findViewById(R.id.bCancel); bCancel.setOnClickListener(this);
        bMent = findViewById(R.id.bMent);
        bTest2 = findViewById(R.id.bTest2);
        bTorol = findViewById(R.id.bTorol);
        bMent.setOnClickListener(this); bTorol.setOnClickListener(this); bTest2.setOnClickListener(this);
        bTest2.setVisibility(View.INVISIBLE);   // Test mode

        // Missing keys give empty strings; the key names must match the ones written in the bOK
        // branch of onClick.
        SharedPreferences SP = getSharedPreferences("MEInfo", MODE_PRIVATE);
        eventId = SP.getString("EventId", "");
        password = SP.getString("Password", "");
        chId = SP.getString("chId", "");
        event.setText(eventId);
        pass.setText(password);
        chid.setText(chId);

    }

    @Override
    public void onClick(View view) {
        SharedPreferences.Editor editor;
        switch (view.getId()) {
            // Discards the edits by restoring the last saved values, then returns to read-only
            // mode.
            case R.id.bCancel:
                event.setText(eventId);
                pass.setText(password);
                chid.setText(chId);
                event.setEnabled(false);
                pass.setEnabled(false);
                chid.setEnabled(false);
                bEdit.setVisibility(View.VISIBLE);
                bOK.setVisibility(View.INVISIBLE);
                bCancel.setVisibility(View.INVISIBLE);
                break;
            case R.id.bEdit:
                bOK.setVisibility(View.VISIBLE);
                bCancel.setVisibility(View.VISIBLE);
                bEdit.setVisibility(View.INVISIBLE);
                event.setEnabled(true);
                pass.setEnabled(true);
                chid.setEnabled(true);
                break;
            case R.id.bMent:
                ExportToCSV();
                break;
            // Commits the fields to memory and to preferences; apply writes asynchronously. Only
            // later punches use the new values, since each queued record keeps the gid and
            // password copied in sendData.
            case R.id.bOK:
                eventId = event.getText().toString();
                password = pass.getText().toString();
                chId = chid.getText().toString();
                editor = getSharedPreferences("MEInfo", MODE_PRIVATE).edit();
                editor.putString("EventId", eventId);
                editor.putString("Password", password);
                editor.putString("chId", chId);
                editor.apply();
                event.setEnabled(false);
                pass.setEnabled(false);
                chid.setEnabled(false);
                bEdit.setVisibility(View.VISIBLE);
                bOK.setVisibility(View.INVISIBLE);
                bCancel.setVisibility(View.INVISIBLE);
                break;
            case R.id.bTest2:
                // Sends chip 690701 with cp "039" at the current time through the same queue path
                // a real punch takes.
                mHandler.sendData(690701, "039", new Date());
                break;
            case R.id.bTorol:
               new AlertDialog.Builder(this).setMessage(getString(R.string.bizt_torol)).setPositiveButton(getString(R.string.t_igen), TorolKerd).setNegativeButton(getString(R.string.t_nem), TorolKerd).show();
        }
    }

    private void ClearData()
    {
        mViewModel.ClearAll();
        test.setText(String.format(Locale.getDefault(), "Várakozó: %d, Elküldött: %d", mViewModel.CountOfReq(),mViewModel.CountOfRep()));
    }

    /**
     * Returns without asking for a file when storage permission is missing. The permission request
     * is made instead, and the user must press the save button again once it is granted, since
     * onRequestPermissionsResult only logs.
     */
    private void ExportToCSV()
    {
        boolean granted = isStoragePermissionGranted();

        if ( ! granted ) return;

        // Opens the system picker for a new CSV document; the chosen Uri comes back in
        // onActivityResult under REQUEST_CODE_OPEN_DIRECTORY.
        Intent os = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        os.addCategory(Intent.CATEGORY_OPENABLE);
        os.setType("text/csv");                     // CSV file

        os.putExtra(Intent.EXTRA_TITLE, "me_data.csv");
        startActivityForResult(os,REQUEST_CODE_OPEN_DIRECTORY);
    }
     
    /**
     * Returns true only when the permission is already held; otherwise it starts the asynchronous
     * request and returns false at once.
     */
    public boolean isStoragePermissionGranted() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.v("MESend","Permission is granted");
            return true;
        } else {
            Log.v("MESend","Permission is revoked");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }

    /**
     * Only logs the outcome; it does not resume the export.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
            Log.v("MESend","Permission: "+permissions[0]+ "was "+grantResults[0]);
        }
    }

    /**
     * Builds the whole CSV in memory, one semicolon-separated CRLF-terminated line per stored
     * record in the order GetAllItem returns, under the header line, then writes it as UTF-8 to
     * the document the user picked.
     */
    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        String fContent = "ID;GID;PWD;CHIP;CHK;TIME;STAT;RES\r\n";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

        // A cancelled picker or any other request code leaves nothing written.
        if ((aRequestCode == REQUEST_CODE_OPEN_DIRECTORY) && (aResultCode == Activity.RESULT_OK)) {

            List<Queue> items = mViewModel.GetAllItem();
            for( Queue i : items) {
                // Timestamps use the same pattern as the JSON tm field, to the millisecond.
                String tstr = df.format(i.ts);
                fContent += String.format(Locale.getDefault(),"%d;%d;%s;%s;%s;%s;%d;%s\r\n", i.id, i.gid, i.pwd, i.chip,i.chk,tstr,i.stat,i.res);
            }

            // The try-with-resources closes the stream even when the write throws.
            try (OutputStream stream = getContentResolver().openOutputStream(Objects.requireNonNull(aData.getData()))) {
                Objects.requireNonNull(stream).write(fContent.getBytes(StandardCharsets.UTF_8));
            } catch (IOException fFileWriteException) {
                Log.e("Exception", "File write failed: " + fFileWriteException.toString());
                Toast.makeText(this,"Hiba a mentés közben", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The static SERVICE_CONNECTED flag keeps the service from being started twice, while the bind
     * happens on every resume, so onPause's unbind always has a binding to release.
     */
    private void startService(ServiceConnection connection) {
        if (!UsbService.SERVICE_CONNECTED) {
            startService(new Intent(this, UsbService.class));
        }
        bindService(new Intent(this, UsbService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The actions listed here must match the cases handled in mUsbReceiver.
     */
    private void setFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbService.ACTION_USB_PERMISSION_GRANTED);
        filter.addAction(UsbService.ACTION_NO_USB);
        filter.addAction(UsbService.ACTION_USB_DISCONNECTED);
        filter.addAction(UsbService.ACTION_USB_NOT_SUPPORTED);
        filter.addAction(UsbService.ACTION_USB_PERMISSION_NOT_GRANTED);
        registerReceiver(mUsbReceiver, filter);
    }

    /**
     * Unsigned value of a byte, 0 to 255: -16 gives 240, 127 stays 127.
     */
    public int B2I( byte aB )
    {
        int wB = aB;
        if(wB<0) wB += 256;
        return wB;
    }

    /**
     * Runs on the main thread, since it and timerHandler are created there in onCreate. It holds
     * the receive ring buffer, the command being sent, the protocol state and the upload trigger.
     */
    private class MyHandler extends Handler {
        /**
         * Separate handler for the reply timeout tick and the upload retry tick, so they can be
         * posted and removed without touching device messages.
         */
        Handler timerHandler;
        private final WeakReference<MainActivity> mActivity;
        /**
         * Polynomial and top-bit mask for the 16-bit checksum in CalcCRC.
         */
        private static final int CRC_POLY = 0x8005;
        private static final int CRC_BITF = 0x8000;
        /**
         * 512-byte ring buffer; RB_W is where the next received byte goes and RB_R the next unread
         * one, both wrapped with & 0x1ff, and equal indices mean empty.
         */
        private byte[] RBuff;
        /**
         * Protocol state: 0 idle, 1 probing at 38400 baud, 2 probing at 4800, 3 waiting for
         * config, 4 waiting for the clock, 5 waiting for the clock-set reply, 10 ready for
         * punches.
         */
        private int Stat;
        /**
         * Retries left; decremented at each tick before the switch, so with RetCnt 1 the first
         * timeout already finds 0 and takes the fallback or stop branch.
         */
        private int RetCnt;
        private int ChNum;
        /**
         * Milliseconds SendCommand waits for a reply before timerRunnable fires.
         */
        private int TimeOut;
        private int RB_R, RB_W;
        /**
         * Command code, parameter length and parameter bytes of the last command; kept in fields
         * so a retry resends the very same frame.
         */
        private byte Cmd, CmdL;
        private byte[] CmdP;
        /**
         * High and low byte of the last CalcCRC result.
         */
        private byte CR0, CR1;
        /**
         * Mode, flags and type from the config reply; the mode and flags drive the status text
         * shown once the clock step ends.
         */
        private int SI_Mode, SI_Flag, SI_Type;
        /**
         * Fires only when no complete frame arrived within TimeOut, since ProcessBuff removes it
         * on every complete frame. In Stat 1 the single retry switches to 4800 baud and resends
         * the same probe with a 2000 ms wait. States 3 to 5 are entered with RetCnt already 0, so
         * their first timeout calls StopConnect.
         */
        Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (RetCnt > 0) RetCnt--;
                switch (Stat) {
                    // Reached by the tick the permission-granted broadcast schedules.
                    case 0:
                        StartConnect();
                        break;                      // Stat=1->eszk.keres   2->sebesség csere   3->Get config   4-> get time
                    case 1:
                        if (RetCnt > 0) SendCommand();
                        else {
                            RetCnt = 1;
                            Stat = 2;
                            mActivity.get().usbService.changeBaudRate(4800);
                            TimeOut = 2000;
                            SendCommand();
                            mActivity.get().reader.setText(R.string.scanning);
                        }
                        break;
                    case 2:
                        if (RetCnt > 0) SendCommand();
                        else StopConnect();
                        break;
                    case 3:
                        if (RetCnt > 0) SendCommand();
                        else StopConnect();
                        break;
                    case 4:
                        if (RetCnt > 0) SendCommand();
                        else StopConnect();
                        break;
                    case 5:
                        if (RetCnt > 0) SendCommand();
                        else StopConnect();
                        break;
                    // Ready state: nothing to resend, and a stray tick is ignored.
                    case 10:
                        break;
                }
            }
        };

        /**
         * Starts an upload pass when records are pending. It is posted once a second after
         * construction and a minute after each failed pass. An empty queue ends the chain, and new
         * punches call TrySend directly.
         */
        Runnable timerRunnable2 = new Runnable() {
            @Override
            public void run() {
                if(mViewModel.CountOfReq()>0) TrySend();
            }
        };

        MyHandler(MainActivity activity) {
           timerHandler = new Handler();
           mActivity = new WeakReference<>(activity);
           RBuff = new byte[512];
           Stat = 0; RetCnt = 0; ChNum = 0;
           TimeOut = 600; RB_R = 0; RB_W = 0; Cmd = 0; CmdL = 0;
           CmdP = new byte[240];
           SI_Mode = 0; SI_Flag = 0; SI_Type = 0;
           // Picks up records left pending from an earlier run.
           timerHandler.postDelayed(timerRunnable2, 1000);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    byte[] data = (byte[]) msg.obj;             // Push data to buffer
                    // The mask wraps index 511 back to 0.
                    for ( byte b : data ) { RBuff[RB_W] = b; RB_W = (RB_W + 1) & 0x1ff; }
                    ProcessBuff();
                    break;
                case 100:
                    Toast.makeText(mActivity.get(), R.string.CTSchg, Toast.LENGTH_LONG).show();
                    break;
                case 101:
                    Toast.makeText(mActivity.get(), R.string.DSRchg, Toast.LENGTH_LONG).show();
                    break;
            }
        }

        /**
         * Drops any pending retry tick so it cannot start a second pass, then posts on a new
         * thread. The loop stops only when CountOfReq reaches 0 or an attempt fails, so it relies
         * on UpdateItem taking a record out of the pending count.
         */
        void TrySend() {
            timerHandler.removeCallbacks(timerRunnable2);
            Thread t = new Thread(new Runnable() {
                public void run() {
                  // One pass at a time: two at once would send the same record twice.
                  synchronized (MyHandler.this) {
                    while (mViewModel.CountOfReq()>0 ) {
                        LastOK = false;                 // In case of exception do not remove the entry
                        URL url;
                        HttpURLConnection connection = null;
                        try {
                            url = new URL(urlAddress);

                            Queue wItem = mViewModel.NextReq();

                            connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setRequestProperty("Accept", "application/json");
                            connection.setDoOutput(true);
                            connection.setDoInput(true);

                            // Create the tm string
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                            String tm_Str = df.format(wItem.ts);
                            // Create the json string
                            String fn = "1";
                            // With gid 123, pwd abc, chip 690701 and chk 039 this gives
                            // [{"fn":"1","gi":"123","pw":"abc","ch":"690701","cp":"039","tm":"..."}];
                            // pw and cp go through JSONObject.quote, which adds the quotes and
                            // escapes, while gi and ch are decimal numbers put between quotes
                            // directly.
                            String json = String.format(Locale.getDefault(), "[{\"fn\":\"%s\",\"gi\":\"%d\",\"pw\":%s,\"ch\":\"%s\",\"cp\":%s,\"tm\":\"%s\"}]", fn, wItem.gid, JSONObject.quote(wItem.pwd), wItem.chip, JSONObject.quote(wItem.chk), tm_Str);

                            // Send data
                            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                            wr.writeBytes(json); wr.flush(); wr.close();

                            // Get response
                            Log.i("STATUS", String.valueOf(connection.getResponseCode()));
                            Log.i("MSG", connection.getResponseMessage());
                            // HttpURLConnection throws IOException here for a status of 400 or
                            // above, so error replies end in the catch, leave the record pending
                            // and trigger the one-minute retry.
                            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            StringBuilder builder = new StringBuilder();
                            String line;
                            while ((line = in.readLine()) != null) { builder.append(line); }
                            in.close();

                            Log.i("CONTENT", builder.toString());

                            // The HTTP status and the response body are stored with the record,
                            // and both later appear in the CSV export.
                            wItem.stat = connection.getResponseCode();
                            wItem.res = builder.toString();
                            mViewModel.UpdateItem(wItem);

                            LastOK = true;
                        } catch (Exception e) {
                           e.printStackTrace();
                        } finally {
                            if (connection != null) connection.disconnect();
                        }
                        // Update count
                        runOnUiThread(new Runnable() {
                            // Views may only be changed on the main thread, so the count refresh
                            // is handed back to it after each attempt.
                            public void run() {
                                mActivity.get().test.setText(String.format(Locale.getDefault(), "Várakozó: %d  Elküldött: %d", mViewModel.CountOfReq(), mViewModel.CountOfRep()));
                            }
                        });
                        // A failure ends this pass and schedules timerRunnable2 a minute later,
                        // leaving the remaining records queued; success moves straight to the next
                        // record.
                        if(!LastOK) { timerHandler.postDelayed(timerRunnable2, 60000); break; }
                    }
                  }
                }
            });
            t.start();      // Thread start
        }

        /**
         * Turns one punch into a queue record using the current settings, stores it and starts an
         * upload pass.
         */
        void sendData(int aCP, String aCheck, Date aTS)  {
            // Create the QUEUE record
            Queue wItem = new Queue();
            // An eventId that is empty or not a decimal int cannot be sent, so the punch is not
            // queued and a toast tells why.
            try { wItem.gid = Integer.valueOf(eventId); }
            catch (NumberFormatException e) {
                Toast.makeText(mActivity.get(), "Hibás esemény azonosító", Toast.LENGTH_SHORT).show();
                return;
            }
            wItem.pwd = password;
            // The chip number is stored as its decimal string, which is also what the JSON ch
            // field carries.
            wItem.chip = Integer.toString(aCP);
            wItem.chk = aCheck;
            wItem.ts = aTS;
            // Status 0 marks an unsent record until TrySend stores the HTTP code.
            wItem.stat = 0;
            mViewModel.InsertItem(wItem);

            TrySend();

        }

    /**
     * Frame layout is 0xff, 0x02, command, length, parameters, checksum high, checksum low, 0x03,
     * so 7 + CmdL bytes, with the checksum over command, length and parameters. The probe from
     * StartConnect (command 0xf0, length 1, one parameter byte) becomes an 8-byte frame.
     */
    void SendCommand()
    {
        byte[] CmdS = new byte[7+CmdL];
        byte[] CRS = new byte[2+CmdL];
        CRS[0] = Cmd; CRS[1] = CmdL;
        System.arraycopy(CmdP, 0, CRS, 2, CmdL);
        CalcCRC(CRS);

        CmdS[0] = (byte)0xff;
        CmdS[1] = 0x02;
        System.arraycopy(CRS, 0, CmdS, 2, 2+CmdL);
        CmdS[4+CmdL] = CR0;
        CmdS[5+CmdL] = CR1;
        CmdS[6+CmdL] = 0x03;

        // Drops unread bytes so the reply is parsed from a clean buffer.
        RB_R = RB_W;
        // Without a bound service nothing is written, yet the timeout is still armed, so the state
        // machine goes on as if no reply came.
        if ( mActivity.get().usbService != null) // if UsbService was correctly binded, Send data
            mActivity.get().usbService.write(CmdS);
        timerHandler.postDelayed(timerRunnable,TimeOut);
    }

    /**
     * With no bound service it returns while Stat stays 0 and no tick is posted, so a later
     * permission-granted broadcast is needed to try again.
     */
    void StartConnect()
    {
        if (mActivity.get().usbService == null) return ;
        Stat = 1;
        // Probes at 38400 baud first; the retry branch in timerRunnable falls back to 4800.
        mActivity.get().usbService.changeBaudRate(38400);
        Cmd = -16; // 0xf0
        CmdL = 1;
        CmdP[0] = 0x4d;
        TimeOut = 1600;
        // One timeout of 1600 ms at this speed before the baud-rate fallback.
        RetCnt=1;
        SendCommand();
        mActivity.get().reader.setText(R.string.scanning);
    }

    /**
     * Returns to idle and drops a pending tick, which would find Stat 0 and connect again. So a
     * new attempt needs another USB_PERMISSION_GRANTED broadcast.
     */
    void StopConnect()
    {
        timerHandler.removeCallbacks(timerRunnable);
        Stat = 0;
        // Bytes from the abandoned exchange are discarded.
        RB_R = RB_W;
        mActivity.get().reader.setText(R.string.no_reader);
    }

    /**
     * Treats the data as big-endian 16-bit words: the first word is the start value, and each
     * later word is shifted in bit by bit, XOR-ing the polynomial whenever the top bit falls out.
     * The loop runs while i is at most wLen, so an even length also shifts in one extra zero word;
     * an odd length pads the last word with a zero low byte. Two bytes f7 00 skip the loop and
     * give f7 00 itself, and under two bytes give 0.
     */
    private void CalcCRC( byte[] Data )
    {
        int i, n, wLen, wCR, wbyte;

        wLen = Data.length;
        wCR = 0;
        if ( wLen >= 2 )
        {
            wCR = B2I(Data[0]) * 256 + B2I(Data[1]);
            if(wLen > 2 )
            for (i = 2; i <= wLen; i += 2) {
                if (i < wLen) wbyte = B2I(Data[i]); else wbyte = 0;
                wbyte *= 256;
                if (i + 1 < wLen) wbyte += B2I(Data[i + 1]);
                for (n = 0; n < 16; n++) {
                    // Top bit set: shift, bring in the next data bit, then XOR the polynomial.
                    if ((wCR & CRC_BITF) > 0) {
                        wCR <<= 1;
                        if ((wbyte & CRC_BITF) > 0) wCR++;
                        wCR ^= CRC_POLY;
                    } else {
                        wCR <<= 1;
                        if ((wbyte & CRC_BITF) > 0) wCR++;
                    }
                    // Both values are cut back to 16 bits after every shift.
                    wCR &= 0xffff; wbyte <<= 1; wbyte &= 0xffff;
                }
            }
        }
        CR0 = (byte)(( wCR >> 8 ) & 0xff);
        CR1 = (byte)(wCR & 0xff);
    }

    /**
     * Number of unread bytes, counting across the wrap: RB_R 510 and RB_W 3 give 3 + 512 - 510 =
     * 5.
     */
    private int BuffLen()
    {
        if(RB_W == RB_R) return 0;
        if(RB_W> RB_R ) return(RB_W-RB_R);
        return(RB_W+512-RB_R);
    }

    /**
     * Parses at most one reply frame per call: 0x02, command, length, data, checksum high,
     * checksum low, 0x03, that is length + 6 bytes. A later frame already in the buffer waits for
     * the next data message.
     */
    private void ProcessBuff() {
        StringBuilder sb = new StringBuilder(30);

        if( BuffLen() <= 2 ) return;
        // Skip until STX followed by a non-STX byte
        while((BuffLen()>2) && (!((RBuff[RB_R]==2) && (RBuff[(RB_R+1)&0x1ff]!=2)))) RB_R = (RB_R+1)&0x1ff;
        if(BuffLen() < 3) return;
        if((RBuff[RB_R] != 2) || ( RBuff[(RB_R+1)&0x1ff] == 2 )) return;
        // The length byte is read unsigned, so 0xf0 means 240, not -16.
        int wLen = RBuff[(RB_R+2)&0x1ff]; if(wLen < 0) wLen += 256;
        // A length over 240 cannot be a frame, so three bytes are dropped to resynchronise.
        if ( wLen > 240 ) { RB_R = (RB_R+3)&0x1ff; return; }        // Invalid length, remove the first 3 bytes
        // Waits for the whole frame: a length of 9 needs 15 buffered bytes.
        if ( BuffLen() < wLen+6 ) return;
        // A complete frame, valid or not, stops the reply timeout.
        timerHandler.removeCallbacks(timerRunnable);
        byte[] CmBuff = new byte[wLen+2];
        // The copy starts after the 0x02, so CmBuff holds command, length and data, the same bytes
        // the checksum covers.
        for ( int i = 0; i<wLen+2; i++ ) CmBuff[i] = RBuff[(RB_R + i + 1) & 0x1ff];
        CalcCRC(CmBuff);
        // A checksum mismatch or a missing 0x03 drops the whole frame.
        if((RBuff[(RB_R+wLen+3)&0x1ff] != CR0) || (RBuff[(RB_R+wLen+4)&0x1ff] != CR1) || (RBuff[(RB_R+wLen+5)&0x1ff] != 3)) { RB_R = (RB_R+wLen+6)&0x1ff; return; }
        RB_R = (RB_R+wLen+6)&0x1ff;

        byte wCmd = CmBuff[0];       // Process message
        switch ( wCmd )
        {
            case -9:    // 0xf7, // GetSITime
                Calendar wTime = Calendar.getInstance();
                wTime.setTime(new Date());
                Calendar cSI = Calendar.getInstance();
                int wDS = (B2I(CmBuff[8])<<8)+B2I(CmBuff[9]);
                if((B2I(CmBuff[7]) & 0x01) > 0 ) wDS += 12*3600;
                cSI.set(B2I(CmBuff[4])+2000, B2I(CmBuff[5]),B2I(CmBuff[6]),wDS/3600,(wDS%3600)/60, wDS%60);
                cSI.set(Calendar.MILLISECOND, (B2I(CmBuff[10])*1000/256));
                long dd = Math.abs(wTime.getTimeInMillis() - cSI.getTimeInMillis());
                if(dd > 5000L) {      // Different time. Set it ...
                    cSI = Calendar.getInstance();
                    cSI.setTime(new Date());
                    Stat = 5;
                    Cmd = -10;              // 0xf6, // SetSITime
                    CmdL = 7;
                    // The reply to this command arrives as 0xf6 and is handled like an accepted
                    // clock, ending in Stat 10.
                    CmdP[0] = (byte)(cSI.get(Calendar.YEAR)%100);
                    CmdP[1] = (byte)(cSI.get(Calendar.MONTH));
                    CmdP[2] = (byte)(cSI.get(Calendar.DAY_OF_MONTH));
                    wDS = cSI.get(Calendar.HOUR_OF_DAY)*3600+cSI.get(Calendar.MINUTE)*60+cSI.get(Calendar.SECOND);
                    CmdP[3] = (byte)((cSI.get(Calendar.DAY_OF_WEEK)-1)*2);
                    if ( wDS > 12*3600 ) { wDS -= 12*3600; CmdP[3]++; }
                    CmdP[4] = (byte)(wDS>>8);
                    CmdP[5] = (byte)(wDS&0xff);
                    // Milliseconds become 1/256 of a second: 500 gives 128.
                    CmdP[6] = (byte)((cSI.get(Calendar.MILLISECOND)*256)/1000);
                    // RetCnt is already 0, so if no reply comes within 100 ms the next tick stops
                    // the connection.
                    TimeOut = 100;
                    SendCommand();
                    mActivity.get().reader.setText(R.string.set_time);
                    return;
                }
                // Clock within 5 s: ready for punches, with a status text built from the stored
                // config.
                Stat = 10;          // SetTime OK
                sb.append("SI ");
                switch ( SI_Mode )
                {
                    case 2:     // Control
                        sb.append("kontroll "); break;
                    case 3:     // Start
                        sb.append("rajt "); break;
                    case 4:     // Finish
                        sb.append("cél "); break;
                    case 7:     // delete
                        sb.append("törlő "); break;
                    case 10:    // Check
                        sb.append("ellenőrző "); break;
                    default:
                        sb.insert(0,"Hibás módú ");
                        sb.append("doboz ");
                }
                // SI_Mode was reset to 0 in the config branch for an unknown mode or missing
                // flags, so the number and "RENDBEN" appear only for an accepted config.
                if(SI_Mode>0) sb.append(String.format(Locale.getDefault(),"(%d) ", SIId));
                // Flag bit 0x02 clear adds "AS:0" and bit 0x01 clear adds "LM:1".
                if((SI_Flag & 0x02) == 0) sb.append("AS:0 ");
                if((SI_Flag & 0x01) == 0) sb.append("LM:1 ");
                if(SI_Mode>0) sb.append("RENDBEN");
                mActivity.get().reader.setText(sb.toString());
                break;
            case -10:   // 0xf6, // SetSITime
                Stat = 10;
                sb.append("SI ");
                switch ( SI_Mode )
                {
                    case 2:     // Control
                        sb.append("kontroll "); break;
                    case 3:     // Start
                        sb.append("rajt "); break;
                    case 4:     // Finish
                        sb.append("cél "); break;
                    case 7:     // delete
                        sb.append("törlő "); break;
                    case 10:    // Check
                        sb.append("ellenőrző "); break;
                    default:
                        sb.insert(0,"Hibás módú ");
                        sb.append("doboz ");
                }
                if(SI_Mode>0) sb.append(String.format(Locale.getDefault(),"(%d) ", SIId));
                if((SI_Flag & 0x02) == 0) sb.append("AS:0 ");
                if((SI_Flag & 0x01) == 0) sb.append("LM:1 ");
                if(SI_Mode>0) sb.append("RENDBEN");
                mActivity.get().reader.setText(sb.toString());
                break;
            case -45:   // 0xd3, // Punch data
                    Stat=10;
                // Any bytes after the punch frame are thrown away as well.
                RB_R = RB_W;        // Purge message
                    // Station number is CmBuff[3] with bit 0 of CmBuff[2] as bit 8: 0x01 and 0x05
                    // give 261.
                    SIId = (B2I(CmBuff[3]) + ((B2I(CmBuff[2])&1)<<8));
                    // CmBuff[5] picks the chip number form: 1 keeps the 16-bit value in [6] and
                    // [7], 2 to 4 give value*100000 plus that 16-bit value (2, 0x01, 0x00 gives
                    // 200256), and any other value, including 0, puts [5] in bits 16 to 23 (0x0a,
                    // 0x89, 0x0d gives 690445).
                    ChNum = B2I(CmBuff[5]);
                    switch ( ChNum )
                    {
                        case 1: ChNum = (B2I(CmBuff[6])<<8)+B2I(CmBuff[7]); break;
                        case 2: ChNum = ChNum*100000+(B2I(CmBuff[6])<<8)+B2I(CmBuff[7]); break;
                        case 3: ChNum = ChNum*100000+(B2I(CmBuff[6])<<8)+B2I(CmBuff[7]); break;
                        case 4: ChNum = ChNum*100000+(B2I(CmBuff[6])<<8)+B2I(CmBuff[7]); break;
                        default: ChNum = (ChNum<<16)+(B2I(CmBuff[6])<<8)+B2I(CmBuff[7]);
                    }
                    // Seconds within a half day, with bit 0 of CmBuff[8] adding twelve hours.
                    int wTod = (B2I(CmBuff[9])<<8)+B2I(CmBuff[10]);
                    if (( B2I(CmBuff[8])&0x01) > 0) wTod += 12*3600;
                    Calendar wCal = Calendar.getInstance();
                    // The frame carries only the time of day, so the date comes from the phone's
                    // current day.
                    wCal.set(wCal.get(Calendar.YEAR), wCal.get(Calendar.MONTH), wCal.get(Calendar.DAY_OF_MONTH), wTod/3600,(wTod/60)%60,wTod%60);
                    // CmBuff[11] is 1/256 of a second, so 64 gives 250 ms.
                    wCal.set(Calendar.MILLISECOND, (B2I(CmBuff[11])*1000)/256);   // RTC + msec
                    // Get timestamp as string
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                    String wTS = df.format(wCal.getTime());
                    String wCP = chId;
                    if(Objects.equals(wCP, "")) wCP = String.format(Locale.getDefault(),"%03d", SIId);
                    // The log line right-aligns the chip number in 8 columns and the cp in 5,
                    // followed by the timestamp.
                    mActivity.get().display.append(String.format(Locale.getDefault(), "%8d  %5s  %s\n", ChNum, wCP, wTS));

                    sendData(ChNum, wCP, wCal.getTime());

                break;

            case -125:  // 0x83, // System config
                // Config reply: the mode is at offset 118, the station number low byte at 119 with
                // bit 0x40 of offset 120 moved to bit 8, the flags at 121 and the type at 16 and
                // 17. Offsets up to 121 need a reply of at least 120 data bytes.
                SIId = (B2I(CmBuff[119])+((B2I(CmBuff[120])&0x40)<<2));
                SI_Mode = B2I(CmBuff[118]);
                SI_Flag = B2I(CmBuff[121]);
                SI_Type = (B2I(CmBuff[16])<<8)+B2I(CmBuff[17]);
                sb.append("SI ");
                switch ( SI_Mode )
                {
                    case 2:     // Control
                        sb.append("kontroll "); break;
                    case 3:     // Start
                        sb.append("rajt "); break;
                    case 4:     // Finish
                        sb.append("cél "); break;
                    case 7:     // delete
                        sb.append("törlő "); break;
                    case 10:    // Check
                        sb.append("ellenőrző "); break;
                    default:
                        sb.insert(0,"Hibás módú ");
                        sb.append("doboz ");
                        // An unknown mode is stored as 0, which hides the number and "RENDBEN"
                        // here and in the later clock branches.
                        SI_Mode = 0;
                }
                if(SI_Mode>0) sb.append(String.format(Locale.getDefault(),"(%d) ", SIId));
                if((SI_Flag & 0x02) == 0) { sb.append("AS:0 "); SI_Mode = 0; }
                if((SI_Flag & 0x01) == 0) { sb.append("LM:1 "); SI_Mode = 0; }
                if(SI_Mode>0) sb.append("RENDBEN");
                mActivity.get().reader.setText(sb.toString());

                // Only this device type goes on to the clock check; any other is ready at once,
                // without the clock being read.
                if ( SI_Type == 37272 )
                {
                    Stat = 4;
                    Cmd = -9;   // 0xf7, // GetSITime
                    CmdL = 0;
                    TimeOut = 100;
                    SendCommand();
                    mActivity.get().reader.setText(R.string.get_time);
                }
                else Stat = 10;
                break;
            // Reply to the probe: request the config block with parameters 0x00 and 0x80, waiting
            // 1500 ms.
            case -16:   // 0xf0, // Connected: request the system config
                Stat = 3;
                Cmd = -125;
                CmdL = 2;
                CmdP[0] = 0;
                CmdP[1] = -128;
                TimeOut = 1500;
                SendCommand();
                mActivity.get().reader.setText(R.string.get_config);
                break;
            }
        }
    }


}
