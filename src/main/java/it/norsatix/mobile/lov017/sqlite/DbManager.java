/*
 * Stores, removes and looks up SSID/device rows. open must run first, because it creates the
 * helper and sets the database field that the other methods use; close releases the database
 * through the helper. Failures come back as a row not written, as false or as a null cursor, not
 * as exceptions.
 */
package it.norsatix.mobile.lov017.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class DbManager {
    private static final String LOG_TAG = "DbManager";
    private DBhelper dbHelper;
    private Context context;
    private SQLiteDatabase database;

    public DbManager(Context c) {
        context = c;
    }

    public DbManager open() throws SQLException {
        dbHelper = new DBhelper(context);
        database = dbHelper.getWritableDatabase();

        return this;
    }

    public void close() {
        dbHelper.close();
    }

    public void save(String wifiSsid, String device) {
        ContentValues cv = new ContentValues();
        cv.put(DatabaseStrings.FIELD_WIFI, wifiSsid);
        cv.put(DatabaseStrings.FIELD_DEVICE, device);

        try {
            // The value returned by insert is not read, so callers get no sign of whether the row
            // was written.
            database.insert(DatabaseStrings.TBL_NAME, null, cv);
        } catch (SQLiteException e) {
        }
    }

    public boolean delete(String wifiSsid) {
        boolean result;

        try {
            // True when at least one row with this SSID was removed; no match gives false, the
            // same as an error.
            result = database.delete(DatabaseStrings.TBL_NAME, DatabaseStrings.FIELD_WIFI+"=?",
                    new String[]{wifiSsid}) > 0;
        } catch (SQLiteException e) {
            result = false;
        }

        return result;
    }

    public Cursor query(String wifiSsid) {
        Cursor c;
        try {
            // A null column list selects every column. The caller must check for null and close
            // the cursor.
            c = database.query(DatabaseStrings.TBL_NAME, null, DatabaseStrings.FIELD_WIFI + "=?",
                    new String[]{wifiSsid}, null, null, null, null);
        } catch (SQLiteException e) {
            c = null;
        }

        return c;
    }
}
