/*
 * Stores queued punches as rows of a single SQLite table and maps them to and from Queue objects.
 * createDb must run before any other method, because every other method uses the database handle
 * that it opens. InsertItem writes a record and gives it its row id, and UpdateItem rewrites every
 * column of the row with that id. NextReq, GetAllItem and the two counters all read the table by
 * its stat column, where 0 means waiting. values and query are the two halves of the mapping, and
 * both must match the column order of the CREATE TABLE statement.
 */
package com.mirivo.mesend;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The queue's store: one table of punches in the app's SQLite database. A record waits while its
 * stat is 0 and counts as sent once the server's status is stored in it.
 */
public class MainViewModel extends AndroidViewModel {
    private SQLiteDatabase db;

    public MainViewModel(Application application) {
        super(application);
    }

    void createDb() {
        // A second call keeps the handle that is already open. Until the first call, db is null
        // and every other method would throw a NullPointerException.
        if (db != null) return;
        db = getApplication().openOrCreateDatabase("mesend.db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS keeps the rows from earlier runs. AUTOINCREMENT makes ids grow in
        // insertion order, and NextReq relies on that to return the oldest record first.
        db.execSQL("CREATE TABLE IF NOT EXISTS queue (id INTEGER PRIMARY KEY AUTOINCREMENT, gid INTEGER, pwd TEXT, chip TEXT, chk TEXT, ts INTEGER, stat INTEGER, res TEXT)");
    }

    void InsertItem(Queue item) {
        // insert returns the new row id, or -1 when the insert fails. Storing the id in the record
        // is what lets UpdateItem find the same row later.
        item.id = db.insert("queue", null, values(item));
    }

    void UpdateItem(Queue item) {
        // Every column is rewritten from the object, so an object that was read earlier overwrites
        // any newer change to that row.
        db.update("queue", values(item), "id = ?", new String[]{Long.toString(item.id)});
    }

    /** The oldest record not yet sent, or null. */
    Queue NextReq() {
        // query orders by id and limits the result to one row, so when records 3 and 5 are waiting
        // this returns record 3.
        List<Queue> items = query("stat = 0", "1");
        return items.isEmpty() ? null : items.get(0);
    }

    List<Queue> GetAllItem() {
        return query(null, null);
    }

    int CountOfReq() {
        // The two counters split the table by stat: a record is either waiting (0) or sent (any
        // other value, such as 200), so the two counts add up to the row count.
        return (int) DatabaseUtils.queryNumEntries(db, "queue", "stat = 0");
    }

    int CountOfRep() {
        return (int) DatabaseUtils.queryNumEntries(db, "queue", "stat <> 0");
    }

    void ClearAll() {
        db.delete("queue", null, null);
    }

    private ContentValues values(Queue item) {
        ContentValues v = new ContentValues();
        v.put("gid", item.gid);
        v.put("pwd", item.pwd);
        v.put("chip", item.chip);
        v.put("chk", item.chk);
        // ts is stored as epoch milliseconds, and query reads it back with new Date. A record with
        // a null ts throws here.
        v.put("ts", item.ts.getTime());
        v.put("stat", item.stat);
        v.put("res", item.res);
        return v;
    }

    private List<Queue> query(String where, String limit) {
        List<Queue> items = new ArrayList<>();
        // A null column list selects every column in table order, so the indexes 0 to 7 below
        // follow the CREATE TABLE order. try-with-resources closes the cursor even if a read
        // throws.
        try (Cursor c = db.query("queue", null, where, null, null, null, "id", limit)) {
            while (c.moveToNext()) {
                Queue i = new Queue();
                i.id = c.getLong(0);
                i.gid = c.getInt(1);
                i.pwd = c.getString(2);
                i.chip = c.getString(3);
                i.chk = c.getString(4);
                i.ts = new Date(c.getLong(5));
                i.stat = c.getInt(6);
                i.res = c.getString(7);
                items.add(i);
            }
        }
        return items;
    }
}
