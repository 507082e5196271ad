package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Sends reboot to action.cgi. It has no data, and every response is accepted.
 */
public class Reboot extends AbstractCommand {

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public Reboot(final Cam cam) {
        super(cam);
    }

    /**
     * Return the API URL
     *
     * @return command URL
     */
    public String getURI() {
        // The query is added after control, which already ends in action.cgi.
        return this.control + "?cmd=reboot";
    }

    /**
     * Return the API DATA
     *
     * @return command DATA
     */
    public String getData() {
        return null;
    }

    /**
     * Test the validity of the response
     *
     * @param response
     * @return validity
     */
    public boolean isValid(String response) {
        return true;
    }
}
