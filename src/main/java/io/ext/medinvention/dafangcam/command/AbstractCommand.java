package io.ext.medinvention.dafangcam.command;

import android.text.TextUtils;

import io.ext.medinvention.dafangcam.data.Cam;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.util.Base64;

/**
 * Base for all camera commands. Once built with a Cam, control always ends in "action.cgi", and
 * subclasses swap that name for other scripts.
 */
public abstract class AbstractCommand {

    protected Cam cam;
    protected String control;

    /**
     * Default Constructor
     */
    public AbstractCommand() {}

    /**
     * Constructor with Cam parameter
     * @param cam
     */
    public AbstractCommand(final Cam cam) {
        this.cam = cam;
        // The cam must have a non-null control URL. The default constructor leaves cam and control
        // null.
        this.control = parseControlURL(cam.getControl());
    }

    /**
     * Generate the authentication string to include in header
     * @return the Base64 encoded authentication
     */
    public String getCredentials() {
        String authentication = null;
        // Gives null when the username is null or empty.
        if (cam.getUsername() != null && !TextUtils.isEmpty(cam.getUsername())) {
            // Joined as "user:pass" before Base64, the HTTP Basic form.
            byte[] bytesEncoded = Base64.encodeBase64((cam.getUsername() + ":" + cam.getPassword()).getBytes());
            authentication = new String(bytesEncoded);
        }

        return authentication;
    }

    /**
     * Tell whether SSL certificate verification must be disabled for an HTTPS control URL
     * @return if this client must disable the SSL factory
     */
    public boolean mustDisableSSL() {
        if (control != null) {
            // control always ends in "/action.cgi", so it has at least 8 characters and this
            // substring stays in range.
            if (control.substring(0, 8).equalsIgnoreCase("https://")) {
                // Plain HTTP always gives false here.
                return (! cam.isValidateSSL());
            }
        }
        return false;
    }

    /**
     * Return the API URL
     * @return command URL
     * @throws Exception
     */
    public abstract String getURI() throws Exception;

    /**
     * Return the API DATA
     * @return command DATA
     */
    public abstract String getData();

    /**
     * Test the validity of the response
     * @param response
     * @return validity
     */
    public abstract boolean isValid(final String response);

    /**
     * Parse API Response associated to the command
     * @param response
     * @throws IOException
     */
    public String parseResponse(final InputStream response) throws IOException {
        final InputStreamReader inputStreamReader = new InputStreamReader(response, StandardCharsets.UTF_8);

        // An empty stream gives "", never null.
        String data = "";
        int read;
        while ((read=inputStreamReader.read()) != -1) {
            data += (char) read;
        }
        return data;
    }

    private String parseControlURL(String url) {
        // Strip a trailing script name so that the URL ends with action.cgi
        if (url.endsWith("status.cgi")) {
            url = url.substring(0, url.indexOf("status.cgi"));
        } else if (url.endsWith("action.cgi")) {
            url = url.substring(0, url.indexOf("action.cgi"));
        } else if (url.endsWith("currentpic.cgi")) {
            url = url.substring(0, url.indexOf("currentpic.cgi"));
        }

        if (!url.endsWith("/")) {
            url += "/";
        }

        url += "action.cgi";

        return url;
    }
}
