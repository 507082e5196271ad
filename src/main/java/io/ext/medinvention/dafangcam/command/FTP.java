package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Starts or stops the ftp_server script through scripts.cgi.
 */
public class FTP extends AbstractCommand {

    private Command.FTPServerStatus status;

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public FTP(final Cam cam, final Command.FTPServerStatus status) {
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
        if (status == Command.FTPServerStatus.ON) {
            // This script name uses an underscore, unlike the hyphenated names in the other script
            // commands.
            return this.control.replace("action.cgi", "scripts.cgi?cmd=start&script=ftp_server");
        } else if (status == Command.FTPServerStatus.OFF) {
            return this.control.replace("action.cgi", "scripts.cgi?cmd=stop&script=ftp_server");
        } else {
            // A null status matches no branch and ends up here.
            throw new Exception("Invalid FTP Server status");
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
