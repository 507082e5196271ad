/*
 * A remote file classed as a video by its mov, avi, mp4 or 3gp extension.
 */
package io.ext.medinvention.dafangcam.util;

public class RemoteVideo extends RemoteFile {
    public RemoteVideo(String name, String path) {
        super(name, path);
    }
}
