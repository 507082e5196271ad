package io.ext.medinvention.dafangcam.validator;

public class IsRTSP extends Validator {

    public IsRTSP(final String input) {
        super(input);
    }

    @Override
    public boolean check() {
        return this.input.toLowerCase().startsWith("rtsp:");
    }
}
