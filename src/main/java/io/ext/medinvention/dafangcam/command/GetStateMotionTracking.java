package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Reads motion settings from getMotionInfo.cgi. It has no data, and every response is accepted.
 */
public class GetStateMotionTracking extends AbstractCommand {

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public GetStateMotionTracking(final Cam cam) {
        super(cam);
    }

    /**
     * Return the API URL
     *
     * @return command URL
     * @throws Exception
     */
    @Override
    public String getURI() throws Exception {
        // Only the script name changes, so host and path stay as they were in control.
        return this.control.replace("action.cgi", "getMotionInfo.cgi");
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
