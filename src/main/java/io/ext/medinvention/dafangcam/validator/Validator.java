package io.ext.medinvention.dafangcam.validator;

public abstract class Validator {
    /**
     * Set by the one-argument constructor; the no-argument constructor leaves it null, and check()
     * reads it on every call.
     */
    protected String input;

    /**
     * Constructor
     *
     * @param input String to check
     */
    public Validator(String input) {
        this.input = input;
    }

    /**
     * Constructor with no arguments
     */
    public Validator() {
    }

    /**
     * Checks if input is valid
     *
     * @return true - String is valid, false - Input is invalid
     */
    public abstract boolean check();
}
