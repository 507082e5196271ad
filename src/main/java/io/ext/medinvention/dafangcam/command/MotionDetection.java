package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Switches motion detection on or off through action.cgi.
 */
public class MotionDetection extends AbstractCommand {

    private Command.MotionStatus status;

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public MotionDetection(final Cam cam, final Command.MotionStatus status) {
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
        if (status == Command.MotionStatus.ON) {
            // The query is added after control, which already ends in action.cgi.
            return this.control + "?cmd=motion_detection_on";
        } else if (status == Command.MotionStatus.OFF) {
            return this.control + "?cmd=motion_detection_off";
        } else {
            // A null status matches no branch and ends up here.
            throw new Exception("Invalid Motion status");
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
