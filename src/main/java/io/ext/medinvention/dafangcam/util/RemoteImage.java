/*
 * A remote file classed as an image by its jpg, png, gif or bmp extension.
 */
package io.ext.medinvention.dafangcam.util;

public class RemoteImage extends RemoteFile {
    public RemoteImage(String name, String path) {
        super(name, path);
    }
}
