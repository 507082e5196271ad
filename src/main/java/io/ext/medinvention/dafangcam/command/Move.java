package io.ext.medinvention.dafangcam.command;

import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Moves the camera one step in a direction through action.cgi.
 */
public class Move extends AbstractCommand {

    private Command.MoveDirection direction;

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public Move(final Cam cam, final Command.MoveDirection direction) {
        super(cam);
        this.direction = direction;
    }

    /**
     * Return the API URL
     *
     * @return command URL
     * @throws Exception
     */
    @Override
    public String getURI() throws Exception {
        if (direction == Command.MoveDirection.LEFT) {
            // Each direction maps to its own motor_ command.
            return this.control + "?cmd=motor_left";
        } else if (direction == Command.MoveDirection.RIGHT) {
            return this.control + "?cmd=motor_right";
        } else if (direction == Command.MoveDirection.DOWN) {
            return this.control + "?cmd=motor_down";
        } else if (direction == Command.MoveDirection.UP) {
            return this.control + "?cmd=motor_up";
        } else {
            // A null direction matches no branch and ends up here.
            throw new Exception("Invalid Move direction");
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
