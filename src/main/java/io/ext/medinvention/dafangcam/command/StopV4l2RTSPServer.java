package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Stops the RTSP server whichever stream type was started.
 */
public class StopV4l2RTSPServer extends AbstractCommand {

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public StopV4l2RTSPServer(final Cam cam) {
        super(cam);
    }

    /**
     * Return the API URL
     *
     * @return command URL
     */
    public String getURI() {
        // One rtsp_stop command covers both H264 and MJPEG.
        return this.control + "?cmd=rtsp_stop";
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
