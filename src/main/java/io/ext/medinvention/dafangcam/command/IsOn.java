package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reports whether the camera is up by looking for a marker in status.cgi.
 */
public class IsOn extends AbstractCommand {

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public IsOn(final Cam cam) {
        super(cam);
    }

    /**
     * Return the API URL
     *
     * @return command URL
     */
    public String getURI() {
        return this.control.replace("action.cgi", "status.cgi");
    }

    /**
     * Parse API Response associated to the command
     *
     * @param response
     * @throws IOException
     */
    @Override
    public String parseResponse(final InputStream response) throws IOException {
        // The whole body is read as UTF-8 text first.
        String responseData = super.parseResponse(response);
        // Gives "ON" only when the body contains "Fang Hacks". Any other body, including an empty
        // one, gives "OFF".
        return ( responseData.contains("Fang Hacks") ? Command.StatType.ON : Command.StatType.OFF ).toString();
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
