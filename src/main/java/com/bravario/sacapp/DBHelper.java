/*
 * Keeps exercises and their location fixes in SQLite behind one lazily built helper.
 * instance(Context) opens the database and calls onCreate itself, which sets the db field the
 * other methods use; most of them return early with -1, an empty string, an empty list or null
 * while it is unset. The exercise with the highest eid counts as current, and addLocation and
 * getLocations look it up on every call, so after newExcersise all later fixes go to the new
 * exercise.
 */
package com.bravario.sacapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    private SQLiteDatabase db = null;

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }


    private static DBHelper inst;

    /**
     * Passes null, so it relies on an earlier instance(Context) call having built the helper.
     */
    public static DBHelper instance() {
        return instance(null);
    }

    /**
     * The first call fixes the file db.db and version 3. SQLiteOpenHelper calls onCreate only for
     * a new file, so the explicit call is what sets db on later launches; its IF NOT EXISTS
     * statements make repeating it harmless.
     */
    public static DBHelper instance(Context context) {
        if (inst == null) {
            inst = new DBHelper(context, "db.db", null, 3);
            inst.onCreate(inst.getWritableDatabase());
        }
        return inst;
    }

    /**
     * datetime('now') stores UTC; the new eid is found by reading back the highest eid.
     */
    public int newExcersise() {
        if (this.db == null) {
            return -1;
        }
        this.db.execSQL("INSERT INTO excersise('addedAt') values(datetime('now'));");
        return currentlyExcersise();
    }

    public int currentlyExcersise() {
        if (this.db == null) {
            return -1;
        }
        Cursor c = this.db.rawQuery("SELECT * FROM excersise ORDER BY eid DESC LIMIT 1", null);

        if (c.getCount() == 0) {
            c.close();
            return -1;
        } else {
            c.moveToFirst();
            int eid = c.getInt(0);
            c.close();
            return eid;
        }
    }

    public String excersiseAddedAt(int eId) {
        if (this.db == null) {
            return "";
        }
        // The pattern yields month-day and minute:second, with no hour; an unknown id gives an
        // empty string.
        Cursor c = this.db.rawQuery("SELECT strftime('%m-%d %M:%S',addedAt) FROM excersise WHERE eId=" + String.valueOf(eId), null);

        if (c.getCount() == 0) {
            c.close();
            return "";
        } else {
            c.moveToFirst();
            String addedAt = c.getString(0);
            c.close();
            return addedAt;
        }
    }

    /**
     * Always files the fix under exercise 1, the slot getInitLocation reads back.
     */
    public void initLocation(double lat, double lng, float acc, long at, double speed) {
        this.db.execSQL("INSERT INTO locations('eId', 'lat', 'lng', 'acc', 'at', 'speed') values('" +
                String.valueOf(1) + "','" + String.valueOf(lat) + "','" + String.valueOf(lng) +
                "','" + String.valueOf(acc) + "','" + String.valueOf(at) + "','" + String.valueOf(speed) + "');");
    }

    public MyLocation getInitLocation() {
        MyLocation _Location = new MyLocation(0, 0, 0, 0, 0, 0);

        if (this.db == null) {
            return _Location;
        }
        // Newest fix of exercise 1 by at; with no row the all-zero MyLocation is returned.
        Cursor c = this.db.rawQuery("SELECT * FROM locations WHERE eId=1 ORDER BY at DESC LIMIT 1", null);

        if (c.getCount() == 0) {
            return _Location;
        } else {
            c.moveToFirst();

            // Indices follow the table's column order: 0 lid, 1 eId, 2 lat, 3 lng, 4 acc, 5 at, 6
            // speed.
            _Location.lId = c.getInt(0);
            _Location.lat = c.getDouble(2);
            _Location.lng = c.getDouble(3);
            _Location.acc = c.getFloat(4);
            _Location.at = c.getLong(5);
            _Location.speed = c.getDouble(6);

            return _Location;

        }
    }

    /**
     * At most limit fixes of the current exercise, newest first; with no exercise the query uses
     * eId -1, which addLocation never writes, so the list is empty.
     */
    public ArrayList<MyLocation> getCurrentExerciseLastLocation(int limit) {
        ArrayList<MyLocation> alLocations = new ArrayList<>();

        if (this.db == null) {
            return alLocations;
        }

        int currentExcersise = currentlyExcersise();

        Cursor c = this.db.rawQuery("SELECT * FROM locations WHERE eId=? ORDER BY at DESC LIMIT ?", new String[]{String.valueOf(currentExcersise), String.valueOf(limit)});

        if (c.getCount() == 0) {
            c.close();
            return alLocations;
        } else {
            // lat and lng are rounded to five decimals: 37.1234567 becomes 3712345.67, rounds to
            // 3712346 and divides back to 37.12346.
            while (c.moveToNext()) {
                int lId = c.getInt(0);
                // 좌표는 소수점 다섯째 자리까지 반올림한다.
                double lat = Math.round(c.getDouble(2) * 100000) / 100000.0;
                double lng = Math.round(c.getDouble(3) * 100000) / 100000.0;
                float acc = c.getFloat(4);
                long at = c.getLong(5);
                double speed = c.getDouble(6);
                alLocations.add(new MyLocation(lId, lat, lng, acc, at, speed));
            }
            c.close();

            return alLocations;
        }
    }

    /**
     * The fix is logged even when it is then dropped for lack of a database or a current exercise.
     */
    public void addLocation(double lat, double lng, float acc, long at, double speed) {
        Log.d("LOCATION_UPDATE", "lat" + lat + ", lng:" + lng + ", acc:" + acc + ", time:" + at + ", speed:" + speed);

        if (this.db == null) {
            return;
        }

        int currentExcersise = currentlyExcersise();

        if (currentExcersise == -1) {
            return;
        }
        this.db.execSQL("INSERT INTO locations('eId', 'lat', 'lng', 'acc', 'at', 'speed') values('" +
                String.valueOf(currentExcersise) + "','" + String.valueOf(lat) + "','" + String.valueOf(lng) +
                "','" + String.valueOf(acc) + "','" + String.valueOf(at) + "','" + String.valueOf(speed) + "');");
    }

    public ArrayList<MyLocation> getLocations() {
        return getLocations(0);
    }

    /**
     * Only rows with lId above lastId, so passing the last id already read returns just newer
     * fixes; getLocations() passes 0 and gets all, as autoincrement ids start at 1. Returns null
     * rather than an empty list without a database or exercise.
     */
    public ArrayList<MyLocation> getLocations(int lastId) {

        if (this.db == null) {
            return null;
        }

        int currentExcersise = currentlyExcersise();

        if (currentExcersise == -1) {
            return null;
        }

        Cursor c = this.db.rawQuery("SELECT * FROM locations WHERE eId=? AND lId>?", new String[]{String.valueOf(currentExcersise), String.valueOf(lastId)});
        return readLocations(c);
    }

    public ArrayList<MyLocation> getExerciseLocations(int eId) {
        return readLocations(this.db.rawQuery("SELECT * FROM locations WHERE eId=?", new String[]{String.valueOf(eId)}));
    }

    /**
     * Consumes the cursor and closes it, so callers hand it over.
     */
    private ArrayList<MyLocation> readLocations(Cursor c) {
        ArrayList<MyLocation> alLocations = new ArrayList<>();
        while (c.moveToNext()) {
            int lId = c.getInt(0);
            double lat = c.getDouble(2);
            double lng = c.getDouble(3);
            float acc = c.getFloat(4);
            long at = c.getLong(5);
            double speed = c.getDouble(6);
            alLocations.add(new MyLocation(lId, lat, lng, acc, at, speed));
        }
        c.close();

        return alLocations;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        this.db = db;
        this.db.execSQL("CREATE TABLE if not exists excersise (eid integer primary key autoincrement,addedAt datetime);");
        this.db.execSQL("CREATE TABLE if not exists locations (lid integer primary key autoincrement,eId INTEGER,lat REAL,lng REAL,acc REAL,at REAL, speed REAL );");
        this.db.execSQL("CREATE INDEX if not exists ee ON locations (eId);");

        // Adds speed to tables built before that column existed; ALTER appends it last, so it sits
        // at index 6 as in the fresh schema. When the column already exists the failure is caught
        // and only logged.
        try {//for update
            this.db.execSQL("ALTER TABLE locations add speed REAL");
        } catch (SQLiteException e) {
            Log.w("SACAPP Altering", e.getMessage());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables, losing all stored exercises and fixes, before
        // rebuilding them.
        db.execSQL("DROP TABLE if exists excersise");
        db.execSQL("DROP TABLE if exists locations");
        this.onCreate(db);
    }
}
