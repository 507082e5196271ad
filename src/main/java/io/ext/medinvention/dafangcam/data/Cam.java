/*
 * Holds one stored camera's settings as a plain bean of getters and setters. The only logic is
 * hasCredentials, which needs both a username and a password before it reports credentials as
 * present.
 */
package io.ext.medinvention.dafangcam.data;

import android.text.TextUtils;

/**
 * One stored camera, a row of DatabaseHelper's CAM table.
 */
public class Cam {
    private long id;
    private String name;
    private String uri;
    private String control;
    /**
     * An absolute path to a local image file, which the list row loads into its preview. When it
     * is null, the row shows no image.
     */
    private String preview;
    private String username;
    private String password;
    private boolean securedRTSP;
    private boolean autoRestartServer;
    private boolean validateSSL;
    /**
     * The stream type picked on the form: "H264", "MJPEG", or null when the cam does not
     * auto-restart its server.
     */
    private String serverType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSecuredRTSP() {
        return securedRTSP;
    }

    public void setSecuredRTSP(boolean securedRTSP) {
        this.securedRTSP = securedRTSP;
    }

    public boolean isAutoRestartServer() {
        return autoRestartServer;
    }

    public void setAutoRestartServer(boolean autoRestartServer) {
        this.autoRestartServer = autoRestartServer;
    }

    public boolean isValidateSSL() {
        return validateSSL;
    }

    public void setValidateSSL(boolean validateSSL) {
        this.validateSSL = validateSSL;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    /**
     * True when both a username and a password are stored.
     */
    public boolean hasCredentials() {
        // TextUtils.isEmpty treats both null and "" as empty. So "admin" with "" gives false, and
        // "admin" with "secret" gives true.
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }
}
