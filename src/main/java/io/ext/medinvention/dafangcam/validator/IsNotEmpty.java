package io.ext.medinvention.dafangcam.validator;

/**
 * Checks if the string input is empty or null
 */
public class IsNotEmpty extends Validator {

    /**
     * Constructor
     *
     * @param input String to check
     */
    public IsNotEmpty(String input) {
        super(input);
    }

    /**
     * Checks if input is valid (not null and not empty)
     *
     * @return true - String is valid, false - Input is invalid
     */
    @Override
    public boolean check() {
        // Null fails before trim is called, and whitespace-only input such as "   " counts as
        // empty.
        return input != null &&
                !input.trim().isEmpty() &&
                (input.trim().length() != 0) &&
                !input.trim().equals("");
    }
}
