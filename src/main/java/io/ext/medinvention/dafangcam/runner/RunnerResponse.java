package io.ext.medinvention.dafangcam.runner;

import java.io.InputStream;

/**
 * What RunnerTask hands from the background call to onPostExecute: the parsed content, or an
 * error text, with the HTTP status or one of RunnerTask's negative error codes.
 */
public class RunnerResponse {
    private String content;
    private int code;
    private InputStream inputStream;

    public RunnerResponse(String content, int code) {
        this.content = content;
        this.code = code;
    }

    public RunnerResponse(String content, int code, InputStream inputStream) {
        this(content, code);
        this.inputStream = inputStream;
    }

    public String getContent() {
        return content;
    }

    public int getCode() {
        return code;
    }
}
