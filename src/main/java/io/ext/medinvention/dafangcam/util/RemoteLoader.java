/*
 * Browses and downloads a camera's files over FTP with Apache Commons Net. connect opens an
 * FTPClient to the host named in the cam's control URL and reuses it while it stays connected.
 * getContent and download each call connect first and return null when it fails. getContent walks
 * a remote directory recursively into typed RemoteNode entries. download copies one file into the
 * app's download folder, reusing an earlier local copy.
 */
package io.ext.medinvention.dafangcam.util;

import android.text.TextUtils;

import io.ext.medinvention.dafangcam.app.DafangApp;
import io.ext.medinvention.dafangcam.data.Cam;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class RemoteLoader {

    private static final String TAG = "RemoteLoader";

    private Cam cam;
    /**
     * Null until the first connect, and replaced by a fresh client whenever the previous one is no
     * longer connected.
     */
    private FTPClient ftpClient;

    public RemoteLoader(Cam cam) {
        this.cam = cam;
    }

    public boolean connect() {
        if (ftpClient != null && ftpClient.isConnected()) {
            return true;
        }

        try {
            ftpClient = new FTPClient();
            // Only the host of the control URL is used; its scheme, port and path are dropped and
            // the client's default FTP port applies.
            ftpClient.connect(InetAddress.getByName(new URL(cam.getControl()).getHost()));

            // Login is attempted only when both username and password are non-empty; otherwise the
            // session goes on without logging in.
            if (!TextUtils.isEmpty(cam.getUsername()) && !TextUtils.isEmpty(cam.getPassword())) {
                if (!ftpClient.login(cam.getUsername(), cam.getPassword())) {
                    Logger.e(TAG, "Error on login to FTP Server : " + ftpClient.getReplyCode());
                    ftpClient.disconnect();
                    return false;
                }
            }

            // Binary mode keeps image and video bytes unchanged, and passive mode has the client
            // open the data connections. Both are set on each new client.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            return ftpClient.isConnected();

        } catch(Exception ex) {
            ex.printStackTrace();
            Logger.e(TAG, "Error on connecting to SFT Server : "+ex.getMessage());
            return  false;
        }
    }

    public List<RemoteNode> getContent(RemoteDirectory directory) {
        if (!connect()) {
            return null;
        }

        try {
            FTPFile[] ftpFiles = ftpClient.listFiles(directory.getPath());
            List<RemoteNode> nodes = new ArrayList<>();

            for (int i = 0; i < ftpFiles.length; i ++) {

                if (ftpFiles[i].isDirectory()) {
                    // Child paths join the parent path and the name with "/", so "/media" and
                    // "rec" give "/media/rec".
                    RemoteDirectory dir = new RemoteDirectory(ftpFiles[i].getName(), directory.getPath()+"/"+ftpFiles[i].getName());

                    // Recursion happens before the entry is added, so the whole subtree is listed
                    // in this one call; a subfolder whose listing fails gets null children and
                    // does not abort its parent.
                    dir.setChildrens(getContent(dir));

                    nodes.add(dir);
                }

                if (ftpFiles[i].isFile()) {

                    // Both patterns require a name without whitespace that ends in one of the
                    // extensions, matched case-insensitively. For example, "clip.MP4" becomes a
                    // RemoteVideo, but "my clip.mp4" becomes a plain RemoteFile. The image check
                    // is made first.
                    Matcher imageMatcher = Pattern.compile("([^\\s]+(\\.(?i)(jpg|png|gif|bmp))$)").matcher(ftpFiles[i].getName());
                    Matcher videoMatcher = Pattern.compile("([^\\s]+(\\.(?i)(mov|avi|mp4|3gp))$)").matcher(ftpFiles[i].getName());

                    if (imageMatcher.matches()) {
                        nodes.add(new RemoteImage(ftpFiles[i].getName(), directory.getPath()+"/"+ftpFiles[i].getName()));
                    } else if (videoMatcher.matches()) {
                        nodes.add(new RemoteVideo(ftpFiles[i].getName(), directory.getPath()+"/"+ftpFiles[i].getName()));
                    } else {
                        nodes.add(new RemoteFile(ftpFiles[i].getName(), directory.getPath()+"/"+ftpFiles[i].getName()));
                    }

                }
            }

            // The folder is marked loaded only after its listing succeeds; on IOException the flag
            // stays unset and null is returned.
            directory.setIsLoaded(true);

            return nodes;
        }
        catch(IOException e) {
            Logger.e(TAG, "Error on getting content of path : "+directory.getPath()+" caused by : "+e.getMessage());
        }

        return null;
    }

    public File download(RemoteFile file) {
        if (!connect()) {
            return null;
        }

        try {
            File downloadDir = new File(DafangApp.getContext().getExternalFilesDir(null), "download");

            if (!downloadDir.exists())
                if (!downloadDir.mkdir()) {
                    Logger.e(TAG, "Unable to create download directory");
                    return null;
                }

            // Named after the cam and the whole remote path, so files of the same name in other
            // folders or on other cams are other local copies
            File outputFile = new File(DafangApp.getContext().getExternalFilesDir("download"), cam.getId() + file.getPath().replace('/', '_'));

            // Already downloaded files are served from the local copy
            if (outputFile.exists())
                return outputFile;

            // retrieveFile returns false when the transfer does not complete. The finally block
            // closes the stream in every case and, unless retrieved is true, deletes the partial
            // file, including when an exception is thrown.
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            boolean retrieved = false;
            try {
                retrieved = ftpClient.retrieveFile(file.getPath(), outputStream);
            } finally {
                outputStream.close();
                // Drop incomplete files so they are not taken as downloaded later
                if (!retrieved)
                    outputFile.delete();
            }
            if (retrieved) {
                return outputFile;
            }
        }
        catch(IOException e) {
            Logger.e(TAG, "Error on downloading file of path : "+file.getPath()+" caused by : "+e.getMessage());
        }

        // Null means the connection, the folder creation or the transfer failed.
        return null;
    }
}
