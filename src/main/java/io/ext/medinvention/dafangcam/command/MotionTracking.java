package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Switches motion tracking through set_region_of_interest. ON and OFF differ only in getData.
 */
public class MotionTracking extends AbstractCommand {

    private Command.MotionStatus status;

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public MotionTracking(final Cam cam, final Command.MotionStatus status) {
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
            // ON and OFF give the same URL.
            return this.control + "?cmd=set_region_of_interest";
        } else if (status == Command.MotionStatus.OFF) {
            return this.control + "?cmd=set_region_of_interest";
        } else {
            throw new Exception("Invalid Motion Tracking status");
        }
    }

    /**
     * Return the API DATA
     *
     * @return command DATA
     */
    @Override
    public String getData() {
        // Both strings are identical except for motion_tracking, which is "true" for ON and empty
        // for OFF. The region spans 0,0 to 1280,720.
        if (status == Command.MotionStatus.ON) {
            return "x0=0&y0=0&x1=1280&y1=720&restart_server=0&motion_sensitivity=4&motion_indicator_color=2&motion_tracking=true&motion_timeout=-1";
        } else if (status == Command.MotionStatus.OFF) {
            return "x0=0&y0=0&x1=1280&y1=720&restart_server=0&motion_sensitivity=4&motion_indicator_color=2&motion_tracking=&motion_timeout=-1";
        }

        // A null status gives null here, while getURI throws for it.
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
