package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Switches night vision through action.cgi. Auto detection is a separate command that goes through
 * scripts.cgi.
 */
public class NightVision extends AbstractCommand {

    private Command.NightVisionStatus status;

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public NightVision(final Cam cam, final Command.NightVisionStatus status) {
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
            // The command names are hyphenated and must match exactly.
            return this.control + "?cmd=toggle-rtsp-nightvision-on";
        } else if (status == Command.NightVisionStatus.OFF) {
            return this.control + "?cmd=toggle-rtsp-nightvision-off";
        } else {
            // A null status matches no branch and ends up here.
            throw new Exception("Invalid night vision status");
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
