/*
 * Tests for two storage features: the error log file, and upgrading cams kept in a database from
 * an earlier schema version. No camera is started here. olderDatabase writes a CAM table and a row
 * with id 7 straight into the app's database file and sets its version. Jobs.find then reads the
 * cam through the app, which has to upgrade the table first.
 */
package io.ext.medinvention.dafangcam;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import io.ext.medinvention.dafangcam.activity.UpdateActivity;
import io.ext.medinvention.dafangcam.data.Cam;
import io.ext.medinvention.dafangcam.data.DatabaseHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 17 and 18: the error log, and cams kept from an older database. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /** Job 17: an error is appended to dafang.log in the app's external files dir. */
    @Test
    public void logsErrorsToAFile() throws Exception {
        // Editing cams with ids 42 and 43, which do not exist, writes two errors to the log.
        Jobs.open(UpdateActivity.class, new Intent().putExtra("id", 42L));
        Jobs.open(UpdateActivity.class, new Intent().putExtra("id", 43L));
        File log = new File(Jobs.app().getExternalFilesDir(null), "dafang.log");
        String lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The first entry must end in CR LF, because a second entry follows it. The last entry is
        // matched without a line ending.
        assertTrue(lines.contains("[UpdateActivity]:Unable to edit cam with Id 42 not found !\r\n"));
        assertTrue(lines.contains("[UpdateActivity]:Unable to edit cam with Id 43 not found !"));
    }

    /**
     * The columns and values given are added after the fixed _id, name and uri. setVersion records
     * the schema version the app upgrades from.
     */
    private static void olderDatabase(int version, String columns, String values) {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Jobs.app().getDatabasePath(DatabaseHelper.DB_NAME), null);
        old.execSQL("create table CAM(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, uri TEXT NOT NULL, " + columns + ")");
        old.execSQL("insert into CAM values(7, 'Porch', 'rtsp://porch/live', " + values + ")");
        old.setVersion(version);
        old.close();
    }

    /** Job 18: one version up, the rows stay and the new column is empty. */
    @Test
    public void keepsTheCamsOfTheVersionBefore() {
        // From version 4 to the current version 5 is one step. The stored name, username and
        // auto-restart flag survive, and the added server type reads null.
        olderDatabase(4, "control TEXT, preview TEXT, username TEXT, password TEXT, securedrtsp INTEGER, "
                + "autorestartserver INTEGER, validatessl INTEGER", "'http://porch/cgi-bin/action.cgi', null, 'admin', 'secret', 1, 1, 0");
        Cam cam = Jobs.find(7);
        assertEquals("Porch", cam.getName());
        assertEquals("admin", cam.getUsername());
        assertTrue(cam.isAutoRestartServer());
        assertNull(cam.getServerType());
    }

    /** Three versions up, each step adds its columns and the rows stay. */
    @Test
    public void keepsTheCamsOfAnOlderDatabase() {
        // Version 2 has only control and preview beyond the base columns. Upgrading to 5 takes
        // three steps, after which the control URL is still kept while username and server type
        // are null.
        olderDatabase(2, "control TEXT, preview TEXT", "'http://porch/cgi-bin/action.cgi', null");
        Cam cam = Jobs.find(7);
        assertEquals("http://porch/cgi-bin/action.cgi", cam.getControl());
        assertNull(cam.getUsername());
        assertNull(cam.getServerType());
    }
}
