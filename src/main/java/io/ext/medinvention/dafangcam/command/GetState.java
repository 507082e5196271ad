/*
 * Builds the URL that queries the state of one camera service. The constructor lets
 * AbstractCommand derive the control URL from the Cam and keeps a ServiceType. getURI then swaps
 * the action.cgi script for state.cgi with a per-service cmd. No request body is sent, and any
 * response is accepted as valid.
 */
package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

public class GetState extends AbstractCommand {

    /**
     * A null or unmatched value makes getURI throw, since no branch compares equal.
     */
    private Command.ServiceType type;

    /**
     * Constructor with Cam parameter
     */
    public GetState(final Cam cam, final Command.ServiceType type) {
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
        if (type == Command.ServiceType.LED_YELLOW) {
            return this.control.replace("action.cgi", "state.cgi?cmd=yellow_led");
        } else if (type == Command.ServiceType.LED_BLUE) {
            return this.control.replace("action.cgi", "state.cgi?cmd=blue_led");
        } else if (type == Command.ServiceType.LED_IR) {
            return this.control.replace("action.cgi", "state.cgi?cmd=ir_led");
        } else if (type == Command.ServiceType.CUT_IR) {
            return this.control.replace("action.cgi", "state.cgi?cmd=ir_cut");
        } else if (type == Command.ServiceType.RTSP_H264) {
            return this.control.replace("action.cgi", "state.cgi?cmd=rtsp_h264");
        } else if (type == Command.ServiceType.RTSP_MJPEG) {
            return this.control.replace("action.cgi", "state.cgi?cmd=rtsp_mjpeg");
        } else if (type == Command.ServiceType.AUTO_NIGHT_DETECTION) {
            return this.control.replace("action.cgi", "state.cgi?cmd=auto_night_detection");
        } else if (type == Command.ServiceType.MQTT_STATUS) {
            return this.control.replace("action.cgi", "state.cgi?cmd=mqtt_status");
        } else if (type == Command.ServiceType.MQTT_CONTROL) {
            return this.control.replace("action.cgi", "state.cgi?cmd=mqtt_control");
        } else if (type == Command.ServiceType.SOUND_ON_STARTUP) {
            return this.control.replace("action.cgi", "state.cgi?cmd=sound_on_startup");
        } else if (type == Command.ServiceType.MOTION_DETECTION) {
            return this.control.replace("action.cgi", "state.cgi?cmd=motion_detection");
        } else if (type == Command.ServiceType.RECORDING || type == Command.ServiceType.FTP_SERVER) {
            return this.control.replace("action.cgi", "scripts.cgi");
        } else {
            throw new Exception("Invalid Service type");
        }
    }

    /**
     * Return the API DATA
     *
     * @return command DATA
     */
    @Override
    public String getData() {
        // No request body, because getURI alone carries the query.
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
        // Any response, even an empty one, counts as valid.
        return true;
    }
}
