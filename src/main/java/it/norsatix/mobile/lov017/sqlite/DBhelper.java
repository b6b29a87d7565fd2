/*
 * Opens the wifidevices.db SQLite file and creates its single table, whose rows pair a Wi-Fi SSID
 * with a device string under an autoincrement _id. An upgrade drops and recreates the table, so
 * stored rows are lost on any version change.
 */
package it.norsatix.mobile.lov017.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBhelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "wifidevices.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Both text columns are declared not null, so an insert with either value missing fails.
     */
    private static final String DATABASE_CREATE =
            "create table " + DatabaseStrings.TBL_NAME + " (_id integer primary key autoincrement, "
                    + DatabaseStrings.FIELD_WIFI + " text not null, "
                    + DatabaseStrings.FIELD_DEVICE + " text not null);";

    public DBhelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseStrings.TBL_NAME);
        onCreate(db);
    }
}
