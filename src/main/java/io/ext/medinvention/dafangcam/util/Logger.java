/*
 * Sends error messages both to Android's log and to dafang.log, a file appended to in the app's
 * external files directory. Each file line starts with a short date-time stamp and the tag. A
 * failure to write the file goes only to Android's log, so these methods do not throw file errors
 * to the caller.
 */
package io.ext.medinvention.dafangcam.util;

import android.util.Log;

import io.ext.medinvention.dafangcam.app.DafangApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Logger {

    private static final String TAG = "Logger";

    /**
     * Writes to the file first, then returns the value from Log.e.
     */
    public static int e(String TAG, String message) {
        logToFile(TAG, message);
        return Log.e(TAG, message);
    }

    public static int e(String TAG, String message, Throwable throwable) {
        // The throwable goes only to Android's log; the file line holds just the message.
        logToFile(TAG, message);
        return Log.e(TAG, message, throwable);
    }

    private static void logToFile(String TAG, String message) {
        try {
            File file = new File(DafangApp.getContext().getExternalFilesDir(null), "dafang.log");
            // If createNewFile returns false, the thrown exception lands in the catch below and
            // this line is not written.
            if (!file.exists())
                if (!file.createNewFile())
                    throw new Exception("unable to create log file");

            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            // The file is opened in append mode and closed after each line; the %1s to %3s
            // specifiers only set a minimum width of one to three characters, so the values pass
            // unchanged.
            writer.write(String.format("%1s [%2s]:%3s\r\n", getDateTimeStamp(), TAG, message));
            writer.close();
        } catch (Exception e) {
            Log.e(Logger.TAG, "Unable to log exception to file, caused by : " + e.getMessage());
        }
    }

    private static String getDateTimeStamp() {

        Date dateNow = Calendar.getInstance().getTime();

        // A new formatter is built on each call, giving a short date and time in Canadian French
        // form.
        final DateFormat sdf = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, Locale.CANADA_FRENCH);

        return sdf.format(dateNow);
    }
}
