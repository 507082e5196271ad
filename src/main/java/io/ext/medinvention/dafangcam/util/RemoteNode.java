package io.ext.medinvention.dafangcam.util;

/**
 * A file or directory on the camera, named by its path from the FTP root.
 */
public class RemoteNode {
    private String name;
    private String path;
    private boolean isLoaded;

    public RemoteNode(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setIsLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }
}
