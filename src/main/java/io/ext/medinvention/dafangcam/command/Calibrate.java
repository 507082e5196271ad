package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Sends motor_calibrate to action.cgi. It has no data, and every response is accepted.
 */
public class Calibrate extends AbstractCommand {

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public Calibrate(final Cam cam) {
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
        // The query is added after control, which already ends in action.cgi.
        return this.control + "?cmd=motor_calibrate";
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
