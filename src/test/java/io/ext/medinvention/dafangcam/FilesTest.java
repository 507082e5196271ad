/*
 * Exercises the remote file screen against the Camera server that WithCamera provides as the
 * inherited camera field. browse stores a cam, launches the list and swipes its first row right to
 * reach RemoteContentActivity. It then waits until the tree shows the cam's name. Rows are found
 * by their text, and taps climb to the nearest clickable ancestor. Downloads are judged by the
 * toast they raise. Some tests call RemoteLoader directly to check connection and download results
 * without the UI.
 */
package io.ext.medinvention.dafangcam;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.github.johnkil.print.PrintView;
import com.sun.net.httpserver.HttpServer;

import io.ext.medinvention.dafangcam.activity.ListActivity;
import io.ext.medinvention.dafangcam.activity.RemoteContentActivity;
import io.ext.medinvention.dafangcam.data.Cam;
import io.ext.medinvention.dafangcam.util.RemoteFile;
import io.ext.medinvention.dafangcam.util.RemoteLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: browsing the camera's files over FTP and downloading one. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest extends WithCamera {

    /**
     * TextView.findViewsWithText matches when the view's text contains the search text, ignoring
     * case. So a name that is part of another visible name can match more than one row.
     */
    private static ArrayList<View> shown(RemoteContentActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.container).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** The row of the tree that shows the given name. */
    private static View node(RemoteContentActivity activity, String name) {
        // Takes the first match and steps up to its parent, the row that holds the icon views. It
        // throws IndexOutOfBoundsException when no view shows the name.
        return (View) shown(activity, name).get(0).getParent();
    }

    /** A tap on a row of the tree: a folder opens, a file shows its download icon. */
    private static void open(View node) {
        // The text view itself has no listener. Climbing up reaches the ancestor the tree set a
        // click listener on. If no ancestor has one, the loop ends with a cast or null-pointer
        // failure at the root.
        while (!node.hasOnClickListeners()) {
            node = (View) node.getParent();
        }
        node.performClick();
        Jobs.idle();
    }

    private static String icon(View node) {
        return ((PrintView) node.findViewById(R.id.nodeIcon)).getIconText().toString();
    }

    private RemoteContentActivity browse() throws Exception {
        Jobs.store("Porch", camera.rtspUri(), camera.controlUrl(), "admin", "secret", false, false, null);
        ListView rows = Jobs.launch().findViewById(R.id.list_view);
        // Halfway down the first row, so the swipe from x=20 to x=300 stays inside that row.
        float y = rows.getChildAt(0).getHeight() / 2f;
        Jobs.swipe(rows, 20, y, 300, y);
        RemoteContentActivity files = Jobs.next(RemoteContentActivity.class);
        // The tree fills in after the screen opens. Waiting for the cam's name makes sure the
        // camera node exists before the test looks at it.
        Jobs.await(() -> !shown(files, "Porch").isEmpty());
        return files;
    }

    /** Job 13: the FTP server is started when it is not running, and DCIM is listed as a tree. */
    @Test
    public void browsesTheCameraFiles() throws Exception {
        RemoteContentActivity files = browse();
        // The screen asks the camera to start its FTP server through scripts.cgi before listing.
        assertTrue(camera.requests.contains("scripts.cgi?cmd=start&script=ftp_server"));
        View root = node(files, "Porch");
        assertEquals("CAM", icon(root));
        // Opening the camera node lists the folder's entries. Each entry's icon text tells images,
        // videos, plain files and directories apart.
        open(root);
        assertEquals("IMG", icon(node(files, "snapshot-1.jpg")));
        assertEquals("VID", icon(node(files, "record-1.mp4")));
        assertEquals("FILE", icon(node(files, "motion.log")));
        assertEquals("DIR", icon(node(files, "2026-12-16")));
        open(node(files, "2026-12-16"));
        assertEquals("IMG", icon(node(files, "snapshot-3.jpg")));
    }

    /** Taps the download icon of a file and gives the toast that tells how it went. */
    private static String download(RemoteContentActivity files, String name) {
        // The count is taken before the tap, so the wait ends on the toast this download raises
        // and not on an earlier one.
        int shown = ShadowToast.shownToastCount();
        node(files, name).findViewById(R.id.iconDownload).performClick();
        Jobs.await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static final String SAVED = "Your file was downloaded and saved at : ";

    /** Job 14: the download icon saves the file under the app's "download" folder. */
    @Test
    public void downloadsAFile() throws Exception {
        RemoteContentActivity files = browse();
        open(node(files, "Porch"));
        // The success toast ends with the saved file's absolute path. Cutting off SAVED leaves
        // that path.
        File saved = new File(download(files, "snapshot-1.jpg").substring(SAVED.length()));
        assertEquals(Jobs.app().getExternalFilesDir("download"), saved.getParentFile());
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // The first download of motion.log creates the local file. The test then overwrites it and
        // downloads again. The same path is reported and the "kept" content survives, so an
        // existing local copy is not fetched again.
        File kept = new File(download(files, "motion.log").substring(SAVED.length()));
        Files.write(kept.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        assertEquals(SAVED + kept.getAbsolutePath(), download(files, "motion.log"));
        assertEquals("kept", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));

        // With the camera gone, a file that was never downloaded cannot be fetched and the failure
        // toast appears.
        camera.close();
        assertEquals("File doesn't be downloaded, please check log for more information !", download(files, "record-1.mp4"));
    }

    /** A file of the same name in another folder is another download, not the local copy. */
    @Test
    public void sameNamesInTwoFoldersAreTwoFiles() throws Exception {
        Cam cam = Jobs.store("Porch", camera.rtspUri(), camera.controlUrl(), "admin", "secret", false, false, null);
        File top = new RemoteLoader(cam).download(new RemoteFile("snapshot-1.jpg", RemoteContentActivity.basePath + "/snapshot-1.jpg"));
        File day = new RemoteLoader(cam).download(new RemoteFile("snapshot-1.jpg", RemoteContentActivity.basePath + "/2026-12-16/snapshot-1.jpg"));
        // Both remote files are named snapshot-1.jpg but sit in different folders. Different bytes
        // show that the second download was fetched rather than taken from the first one's local
        // copy.
        assertFalse(Arrays.equals(Files.readAllBytes(top.toPath()), Files.readAllBytes(day.toPath())));
    }

    /** A wrong FTP password is a failed connection. */
    @Test
    public void aRefusedLoginIsAFailedConnection() {
        Cam cam = Jobs.store("Porch", camera.rtspUri(), camera.controlUrl(), "admin", "wrong", false, false, null);
        // connect reports the FTP login refusal as false instead of throwing.
        assertFalse(new RemoteLoader(cam).connect());
    }

    @Test
    public void aCamWithoutControlGoesBackToTheList() {
        Cam cam = Jobs.store("Garden", camera.rtspUri(), null, null, null, false, false, null);
        Jobs.open(RemoteContentActivity.class, new Intent().putExtra("id", cam.getId()));
        // A cam stored with a null control makes RemoteContentActivity start ListActivity at once.
        assertEquals(ListActivity.class.getName(), shadowOf(Jobs.app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A camera whose FTP server cannot be reached: the tree keeps only the camera node. */
    @Test
    public void aFailedListingSaysSo() throws Exception {
        camera.close();
        // The real camera is closed first. Every request to this server gets the same HTML snippet
        // naming ftp_server, while the FTP listing itself has nothing to connect to.
        HttpServer scripts = Jobs.answering(200, "<a title='PID: 7'>ftp_server</a>", null);
        try {
            Cam cam = Jobs.store("Porch", camera.rtspUri(), Jobs.url(scripts), "admin", "secret", false, false, null);
            RemoteContentActivity files = Jobs.open(RemoteContentActivity.class, new Intent().putExtra("id", cam.getId()));
            Jobs.await(() -> "Error on getting FTP content !".equals(ShadowToast.getTextOfLatestToast()));
            // After the failure the tree still shows the camera node with its "CAM" icon.
            assertEquals("CAM", icon(node(files, "Porch")));
        } finally {
            scripts.stop(0);
        }
    }
}
