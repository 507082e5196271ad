package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Starts the RTSP server for one stream type through action.cgi.
 */
public class StartV4l2RTSPServer extends AbstractCommand {

    private Command.RTSPStreamType type;

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public StartV4l2RTSPServer(final Cam cam, final Command.RTSPStreamType type) {
        super(cam);
        this.type = type;
    }

    /**
     * Return the API URL
     *
     * @return command URL
     * @throws Exception
     */
    @Override
    public String getURI() throws Exception {
        if (type == Command.RTSPStreamType.H264) {
            // Each stream type has its own start command. Stopping uses a single command for both.
            return this.control + "?cmd=h264_start";
        } else if (type == Command.RTSPStreamType.MJPEG) {
            return this.control + "?cmd=mjpeg_start";
        } else {
            // A null type matches no branch and ends up here.
            throw new Exception("Invalid RTSP Stream type");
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
