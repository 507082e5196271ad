package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Starts or stops the mqtt-control script through scripts.cgi.
 */
public class MQTTControl extends AbstractCommand {

    private Command.MQTTStatus status;

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public MQTTControl(final Cam cam, final Command.MQTTStatus status) {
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
        if (status == Command.MQTTStatus.ON) {
            // The script name is hyphenated and must match exactly.
            return this.control.replace("action.cgi", "scripts.cgi?cmd=start&script=mqtt-control");
        } else if (status == Command.MQTTStatus.OFF) {
            return this.control.replace("action.cgi", "scripts.cgi?cmd=stop&script=mqtt-control");
        } else {
            // A null status matches no branch and ends up here.
            throw new Exception("Invalid MQTT Control service status");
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
