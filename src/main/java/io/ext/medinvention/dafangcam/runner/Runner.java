/*
 * Starts a RunnerTask for a command, with or without an EventCommand to receive the outcome, and
 * maps the task's status codes to user-facing messages. Negative codes mean failures and zero
 * means cancel.
 */
package io.ext.medinvention.dafangcam.runner;

import io.ext.medinvention.dafangcam.command.AbstractCommand;
import io.ext.medinvention.dafangcam.command.EventCommand;

public class Runner {

    private static final String TAG = "Runner";

    /**
     * A new task is created for each call because an AsyncTask instance can run only once; the
     * outcome arrives later on the UI thread.
     */
    public static void execute(AbstractCommand command, EventCommand eventCommand) {
        new RunnerTask(eventCommand).execute(command);
    }

    public static void execute(AbstractCommand command) {
        new RunnerTask().execute(command);
    }

    public static String errorCodeTranslate(int code) {

        if (code == RunnerTask.CANCEL)
            return "Ok, Cancled !";
        if (code == RunnerTask.FORBIDDEN)
            return "Oups, Unauthorized Access !";
        if (code == RunnerTask.URLFORMAT)
            return "Oups, Malformed control URI !";
        if (code == RunnerTask.IOERROR)
            return "Oups, Call cam error !";
        if (code == RunnerTask.APPERROR)
            return "Oups, Global error !";
        if (code == RunnerTask.SSLERROR)
            return "Oups, SSL error !";
        if (code == RunnerTask.REDIRECTION)
            return "Oups, Redirection response, may be you must use HTTPS instead HTTP !";

        // Any other code, including a real HTTP status, falls through to the generic message.
        return "Oups, :(";
    }
}
