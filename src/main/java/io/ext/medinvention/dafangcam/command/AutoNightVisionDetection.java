package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Starts or stops the auto-night-detection script through scripts.cgi, not action.cgi.
 */
public class AutoNightVisionDetection extends AbstractCommand {

    private Command.NightVisionStatus status;

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public AutoNightVisionDetection(final Cam cam, final Command.NightVisionStatus status) {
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
        if (status == Command.NightVisionStatus.ON) {
            // The script name is hyphenated and must match exactly.
            return this.control.replace("action.cgi", "scripts.cgi?cmd=start&script=auto-night-detection");
        } else if (status == Command.NightVisionStatus.OFF) {
            return this.control.replace("action.cgi", "scripts.cgi?cmd=stop&script=auto-night-detection");
        } else {
            // A null status matches no branch and ends up here.
            throw new Exception("Invalid Auto night vision detection status");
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
