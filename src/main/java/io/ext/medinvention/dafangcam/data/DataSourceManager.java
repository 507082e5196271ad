/*
 * Stores and loads camera entries in the CAM table defined by DatabaseHelper, mapping each row to
 * a Cam and back. open() must run before any other instance method, because it is the only place
 * where the database and helper fields are set; close() releases them. persist inserts a new row,
 * update and remove match a stored row by its id, and find and fetch read rows that parse turns
 * into Cam objects. The three boolean settings are stored as integer columns holding 1 or 0.
 */
package io.ext.medinvention.dafangcam.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DataSourceManager
{
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private Context context;

    public DataSourceManager(Context context) {
        this.context = context;
    }

    /**
     * Reads the row the cursor is currently on, so the caller must have moved onto a row and must
     * have queried every column read here. Columns are looked up by name, so their order in the
     * query does not matter. Only a stored 1 reads as true for the three flags; any other value
     * gives false.
     */
    public static Cam parse(Cursor cursor)
    {
        Cam cam = new Cam();
        cam.setId(cursor.getLong(cursor.getColumnIndex(DatabaseHelper._ID)));
        cam.setName(cursor.getString(cursor.getColumnIndex(DatabaseHelper.NAME)));
        cam.setUri(cursor.getString(cursor.getColumnIndex(DatabaseHelper.URI)));
        cam.setControl(cursor.getString(cursor.getColumnIndex(DatabaseHelper.CONTROL)));
        cam.setPreview(cursor.getString(cursor.getColumnIndex(DatabaseHelper.PREVIEW)));
        cam.setUsername(cursor.getString(cursor.getColumnIndex(DatabaseHelper.USERNAME)));
        cam.setPassword(cursor.getString(cursor.getColumnIndex(DatabaseHelper.PASSWORD)));
        cam.setSecuredRTSP(1 == cursor.getInt(cursor.getColumnIndex(DatabaseHelper.SECUREDRTSP)));
        cam.setAutoRestartServer(1 == cursor.getInt(cursor.getColumnIndex(DatabaseHelper.AUTORESTARTSERVER)));
        cam.setValidateSSL(1 == cursor.getInt(cursor.getColumnIndex(DatabaseHelper.VALIDATESSL)));
        cam.setServerType(cursor.getString(cursor.getColumnIndex(DatabaseHelper.SERVERTYPE)));
        return cam;
    }

    public DataSourceManager open() throws SQLException
    {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        dbHelper.close();
    }

    public void persist(Cam cam)
    {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.NAME, cam.getName());
        values.put(DatabaseHelper.URI, cam.getUri());
        values.put(DatabaseHelper.CONTROL, cam.getControl());
        values.put(DatabaseHelper.PREVIEW, cam.getPreview());
        values.put(DatabaseHelper.USERNAME, cam.getUsername());
        values.put(DatabaseHelper.PASSWORD, cam.getPassword());
        values.put(DatabaseHelper.SECUREDRTSP, cam.isSecuredRTSP() ? 1 : 0);
        values.put(DatabaseHelper.AUTORESTARTSERVER, cam.isAutoRestartServer() ? 1 : 0);
        values.put(DatabaseHelper.VALIDATESSL, cam.isValidateSSL() ? 1 : 0);
        values.put(DatabaseHelper.SERVERTYPE, cam.getServerType());
        // The id is left out of the values so SQLite assigns it. insert returns the new row id, or
        // -1 when the insert fails, and that value becomes the Cam's id in both cases.
        cam.setId(database.insert(DatabaseHelper.TABLE_NAME, null, values));
    }

    public boolean update(Cam cam)
    {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.NAME, cam.getName());
        values.put(DatabaseHelper.URI, cam.getUri());
        values.put(DatabaseHelper.CONTROL, cam.getControl());
        values.put(DatabaseHelper.PREVIEW, cam.getPreview());
        values.put(DatabaseHelper.USERNAME, cam.getUsername());
        values.put(DatabaseHelper.PASSWORD, cam.getPassword());
        values.put(DatabaseHelper.SECUREDRTSP, cam.isSecuredRTSP() ? 1 : 0);
        values.put(DatabaseHelper.AUTORESTARTSERVER, cam.isAutoRestartServer() ? 1 : 0);
        values.put(DatabaseHelper.VALIDATESSL, cam.isValidateSSL() ? 1 : 0);
        values.put(DatabaseHelper.SERVERTYPE, cam.getServerType());
        // True only when exactly one row changed. Since _id is the primary key, a Cam whose id is
        // not stored changes no row and yields false.
        return (1 == database.update(DatabaseHelper.TABLE_NAME, values, DatabaseHelper._ID + " = " + cam.getId(), null));
    }


    public boolean remove(Cam cam) {
        return (1 == database.delete(DatabaseHelper.TABLE_NAME, DatabaseHelper._ID + "=" + cam.getId(), null));
    }

    public Cam find(long id)
    {
        String[] columns = new String[] {
            DatabaseHelper._ID, DatabaseHelper.NAME, DatabaseHelper.URI, DatabaseHelper.CONTROL,
            DatabaseHelper.PREVIEW,
            DatabaseHelper.USERNAME, DatabaseHelper.PASSWORD,
            DatabaseHelper.SECUREDRTSP, DatabaseHelper.AUTORESTARTSERVER, DatabaseHelper.VALIDATESSL,
            DatabaseHelper.SERVERTYPE
        };
        String[] args = new String[] {
            "" + id
        };
        Cursor cursor = database.query(DatabaseHelper.TABLE_NAME, columns, DatabaseHelper._ID + " = ?", args, null, null, null);
        // Because _id is the primary key, the count is 0 or 1; an unknown id closes the cursor and
        // returns null.
        if (1 != cursor.getCount())
        {
            cursor.close();
            return null;
        }
        // A fresh cursor sits before its first row, so this step moves it onto the single match
        // before parse reads it.
        cursor.moveToNext();
        Cam cam = parse(cursor);
        cursor.close();
        return cam;
    }


    /**
     * Returns a cursor over every stored cam, already moved onto the first row. The caller reads
     * it with parse, advances it with moveToNext and must close it. With an empty table getCount()
     * is 0 and there is no row to read.
     */
    public Cursor fetch()
    {
        String[] columns = new String[] {
            DatabaseHelper._ID, DatabaseHelper.NAME, DatabaseHelper.URI, DatabaseHelper.CONTROL,
            DatabaseHelper.PREVIEW,
            DatabaseHelper.USERNAME, DatabaseHelper.PASSWORD,
            DatabaseHelper.SECUREDRTSP, DatabaseHelper.AUTORESTARTSERVER, DatabaseHelper.VALIDATESSL,
            DatabaseHelper.SERVERTYPE
        };
        Cursor cursor = database.query(DatabaseHelper.TABLE_NAME, columns, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
}
