package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Reads camera status. Several types share one URL.
 */
public class GetStatus extends AbstractCommand {

    private Command.StatusType type;

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public GetStatus(final Cam cam, final Command.StatusType type) {
        super(cam);
        this.type = type;
    }

    /**
     * Return the API URL
     *
     * @return command URL
     * @throws Exception
     */
    public String getURI() throws Exception {
        if (type == Command.StatusType.LOG) {
            // LOG goes through action.cgi, while the other types use their own scripts.
            return this.control + "?cmd=showlog";
        } else if (type == Command.StatusType.NETWORK) {
            return this.control.replace("action.cgi", "network.cgi");
        } else if (type == Command.StatusType.FULL || type == Command.StatusType.PS || type == Command.StatusType.MOUNT) {
            // FULL, PS and MOUNT give the same URL. The request does not tell them apart.
            return this.control.replace("action.cgi", "status.cgi");
        } else {
            // A null type matches no branch and ends up here.
            throw new Exception("Invalid Status type");
        }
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
    public boolean isValid(final String response) {
        return true;
    }

}
