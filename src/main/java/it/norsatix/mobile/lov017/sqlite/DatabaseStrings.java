/*
 * Table and column names shared by the schema in DBhelper and the statements in DbManager.
 */
package it.norsatix.mobile.lov017.sqlite;

public class DatabaseStrings {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_WIFI = "wifi_ssid";
    public static final String FIELD_DEVICE = "device";
    public static final String TBL_NAME = "wifi_connections";
}
