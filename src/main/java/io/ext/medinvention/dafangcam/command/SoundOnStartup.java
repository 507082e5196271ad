package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Starts or stops the sound-on-startup script through scripts.cgi.
 */
public class SoundOnStartup extends AbstractCommand {

    private Command.SoundOnStartupStatus status;

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public SoundOnStartup(final Cam cam, final Command.SoundOnStartupStatus status) {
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
        if (status == Command.SoundOnStartupStatus.ON) {
            // The script name is hyphenated and must match exactly.
            return this.control.replace("action.cgi", "scripts.cgi?cmd=start&script=sound-on-startup");
        } else if (status == Command.SoundOnStartupStatus.OFF) {
            return this.control.replace("action.cgi", "scripts.cgi?cmd=stop&script=sound-on-startup");
        } else {
            // A null status matches no branch and ends up here.
            throw new Exception("Invalid sound on startup status");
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
