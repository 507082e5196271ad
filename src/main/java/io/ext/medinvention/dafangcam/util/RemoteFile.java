/*
 * A remote non-directory entry, used for files that match no image or video extension.
 */
package io.ext.medinvention.dafangcam.util;

public class RemoteFile extends RemoteNode {
    public RemoteFile(String name, String path) {
        super(name, path);
    }
}
