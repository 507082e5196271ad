package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Turns on one LED or the IR cut through action.cgi.
 */
public class OnLed extends AbstractCommand {

    private Command.LedType type;

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public OnLed(final Cam cam, final Command.LedType type) {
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
        // RED has no branch, so it throws below just like null.
        if (type == Command.LedType.YELLOW) {
            return this.control + "?cmd=yellow_led_on";
        } else if (type == Command.LedType.BLEU) {
            return this.control + "?cmd=blue_led_on";
        } else if (type == Command.LedType.IR) {
            return this.control + "?cmd=ir_led_on";
        } else if (type == Command.LedType.IR_CUT) {
            return this.control + "?cmd=ir_cut_on";
        } else {
            // Reached for RED and for a null type.
            throw new Exception("Invalid Led type");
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
