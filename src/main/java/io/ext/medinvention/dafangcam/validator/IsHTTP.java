package io.ext.medinvention.dafangcam.validator;

public class IsHTTP extends Validator {

    public IsHTTP(final String input) {
        super(input);
    }

    @Override
    public boolean check() {
        return this.isHttpUrl() || this.isHttpsUrl();
    }

    private boolean isHttpUrl() {
        // The length guard keeps substring from throwing; for example "http:/" has length 6 and
        // fails.
        return this.input != null && this.input.length() > 6 && this.input.substring(0, 7).equalsIgnoreCase("http://");
    }

    private boolean isHttpsUrl() {
        return this.input != null && this.input.length() > 7 && this.input.substring(0, 8).equalsIgnoreCase("https://");
    }
}
