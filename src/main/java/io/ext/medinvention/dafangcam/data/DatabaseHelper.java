/*
 * Defines the single CAM table that holds camera entries, along with the column-name constants
 * that DataSourceManager uses for every query and write. SQLiteOpenHelper calls onCreate when the
 * database file does not exist yet, and onUpgrade when the stored version is below DB_VERSION.
 * Because of that, the columns in CREATE_TABLE and the steps in onUpgrade must describe the same
 * schema.
 */
package io.ext.medinvention.dafangcam.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "CAM";

    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String URI = "uri";
    public static final String CONTROL = "control";
    public static final String PREVIEW = "preview";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String SECUREDRTSP = "securedrtsp";
    public static final String AUTORESTARTSERVER = "autorestartserver";
    public static final String VALIDATESSL = "validatessl";
    public static final String SERVERTYPE = "servertype";

    public static final String DB_NAME = "CAM_DAFANG.DB";

    /**
     * Raising this number makes the next open call onUpgrade with the stored version. A new column
     * needs both a step there and an entry in CREATE_TABLE, or fresh and upgraded databases end up
     * with different columns.
     */
    static final int DB_VERSION = 5;

    /**
     * Name and uri are NOT NULL, so inserting a Cam without them fails. The three flag columns
     * hold the 1 or 0 that DataSourceManager writes. AUTOINCREMENT keeps SQLite from reusing the
     * id of a deleted row.
     */
    private static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" +
                                               _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                               NAME + " TEXT NOT NULL, " +
                                               URI + " TEXT NOT NULL, " +
                                               CONTROL + " TEXT, " +
                                               PREVIEW + " TEXT, " +
                                               USERNAME + " TEXT, " +
                                               PASSWORD + " TEXT, " +
                                               SECUREDRTSP + " INTEGER, " +
                                               AUTORESTARTSERVER + " INTEGER, " +
                                               VALIDATESSL + " INTEGER, " +
                                               SERVERTYPE + " TEXT " +
                                               ");";


    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step adds the columns that its version brought, then the next step follows, so the
        // rows are kept across any number of versions. Existing rows hold null in the new columns.
        if (1 == oldVersion && 2 <= newVersion) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + PREVIEW + " TEXT");
        } else if (2 == oldVersion && 3 <= newVersion) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + USERNAME + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + PASSWORD + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + SECUREDRTSP + " INTEGER");
        } else if (3 == oldVersion && 4 <= newVersion) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + AUTORESTARTSERVER + " INTEGER");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + VALIDATESSL + " INTEGER");
        } else if (4 == oldVersion && 5 <= newVersion) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + SERVERTYPE + " TEXT");

        } else {

            // A version with no step drops the table and rebuilds it empty, so every stored cam
            // is lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
            return;
        }
        // Chains to the next step while versions remain. Example from 2 to 5: the step for 2 adds
        // username, password and securedrtsp. It then recurses with 3, which adds
        // autorestartserver and validatessl, then with 4, which adds servertype. It stops there
        // because 5 is not below 5.
        if (oldVersion + 1 < newVersion)
            onUpgrade(db, oldVersion + 1, newVersion);
    }

}
