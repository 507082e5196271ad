package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Starts or stops the recording script through scripts.cgi.
 */
public class Recording extends AbstractCommand {

    private Command.RecordingStatus status;

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public Recording(final Cam cam, final Command.RecordingStatus status) {
        super(cam);
        this.status = status;
    }

    /**
     * Return the API URL
     *
     * @return command URL
     * @throws Exception
     */
    @Override
    public String getURI() throws Exception {
        if (status == Command.RecordingStatus.ON) {
            // The script name must match exactly.
            return this.control.replace("action.cgi", "scripts.cgi?cmd=start&script=recording");
        } else if (status == Command.RecordingStatus.OFF) {
            return this.control.replace("action.cgi", "scripts.cgi?cmd=stop&script=recording");
        } else {
            // A null status matches no branch and ends up here.
            throw new Exception("Invalid Recording status");
        }
    }

    /**
     * Return the API DATA
     *
     * @return command DATA
     */
    @Override
    public String getData() {
        return null;
    }

    /**
     * Test the validity of the response
     *
     * @param response
     * @return validity
     */
    @Override
    public boolean isValid(String response) {
        return true;
    }
}
