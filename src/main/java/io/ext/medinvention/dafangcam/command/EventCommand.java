/*
 * Callbacks around a command request: before sending, on success with the response text, on error
 * with a code, and on completion.
 */
package io.ext.medinvention.dafangcam.command;

public interface EventCommand {

    public void onBeforeSend();

    public void onSuccess(String response);

    public void onError(int responseCode);

    public void onComplete();
}
