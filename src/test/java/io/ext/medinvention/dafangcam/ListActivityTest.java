/*
 * Checks the list screen as it is launched from the app's launch intent. It covers what each row
 * shows for a camera-controlled cam and for a plain one, that recycled rows do not keep another
 * cam's tags, the "open" extra's wait dialog and hand-off, the empty view, and the about dialog
 * from the menu. Cams are written to the database through Jobs before launch, so the list reads
 * them on its first load. GraphicsMode NATIVE lets Bitmap.compress write a real PNG that the row
 * can decode for its preview.
 */
package io.ext.medinvention.dafangcam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.ext.medinvention.dafangcam.activity.ListActivity;
import io.ext.medinvention.dafangcam.data.Cam;
import io.ext.medinvention.dafangcam.data.DataSourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListActivityTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Job 1: each row shows #id, host[:port], #dafang, #secured, #securedrtsp and the preview. */
    @Test
    public void listsTheSavedCams() throws Exception {
        Cam dafang = Jobs.store("Porch", "rtsp://127.0.0.1:8554/unicast", "http://127.0.0.1:8080/cgi-bin/action.cgi",
                "admin", "secret", true, true, "H264");
        // A real 16x9 PNG written to the app's files folder. The row can only show a drawable when
        // the preview path points to a decodable image.
        File preview = new File(Jobs.app().getFilesDir(), "preview.png");
        try (FileOutputStream out = new FileOutputStream(preview)) {
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        dafang.setPreview(preview.getAbsolutePath());
        // The preview path is set after store, so an update is needed for the list to read it.
        new DataSourceManager(Jobs.app()).open().update(dafang);
        Cam plain = Jobs.store("Garden", "rtsp://garden.local/live", null, null, null, false, false, null);
        Activity list = Jobs.launch();
        ListView view = list.findViewById(R.id.list_view);

        assertEquals(View.GONE, view.getEmptyView().getVisibility());
        View first = view.getChildAt(0), second = view.getChildAt(1);
        assertEquals("#" + dafang.getId(), text(first, R.id.id));
        assertEquals("Porch", text(first, R.id.name));
        // The row shows only host and port from the RTSP URI. For garden.local with no port it
        // shows just the host.
        assertEquals("127.0.0.1:8554", text(first, R.id.uri));
        assertEquals("#dafang", text(first, R.id.control));
        assertEquals("#secured", text(first, R.id.secured));
        assertEquals("#securedrtsp", text(first, R.id.secured_rtsp));
        assertNotNull(((ImageView) first.findViewById(R.id.cam_preview)).getDrawable());
        assertEquals("#" + plain.getId(), text(second, R.id.id));
        assertEquals("garden.local", text(second, R.id.uri));
        // Concatenating the three tag fields and comparing with "" checks that all of them are
        // empty at once.
        assertEquals("", text(second, R.id.control) + text(second, R.id.secured) + text(second, R.id.secured_rtsp));
        assertNull(((ImageView) second.findViewById(R.id.cam_preview)).getDrawable());
    }

    /** Once the list is scrolled, a row view reused for a cam without tags shows none. */
    @Test
    public void aReusedRowShowsOnlyItsOwnCamsTags() throws Exception {
        // Twelve cams: the first six have a control URL, credentials and secured RTSP, and the
        // last six have none. Scrolling past the first six therefore puts tagless cams into row
        // views that showed tags before.
        for (int i = 1; i <= 12; i++) {
            boolean dafang = i <= 6;
            Jobs.store("Cam " + i, "rtsp://127.0.0.1:1/" + i, dafang ? "http://127.0.0.1:1/cgi-bin/action.cgi" : null,
                    dafang ? "admin" : null, dafang ? "secret" : null, dafang, false, null);
        }
        ListView rows = Jobs.launch().findViewById(R.id.list_view);
        for (int step = 0; step < 6; step++) {
            // Scrolls by exactly one row pitch, the top of the second row minus the top of the
            // first, including the divider. Six steps leave cam 7, position 6, at the top.
            rows.scrollListBy(rows.getChildAt(1).getTop() - rows.getChildAt(0).getTop());
            Jobs.idle();
        }
        assertEquals(6, rows.getFirstVisiblePosition());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            assertEquals("", text(row, R.id.control) + text(row, R.id.secured) + text(row, R.id.secured_rtsp));
        }
    }

    /** The "open" extra plays a cam without auto-restart, and the wait dialog goes with it. */
    @Test
    public void theOpenExtraPlaysTheCamAndEndsTheWait() {
        Cam cam = Jobs.store("Garden", "rtsp://garden.local/live", null, null, null, false, false, null);
        Jobs.open(ListActivity.class, new Intent().putExtra("open", cam.getId()));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // Three seconds of looper time pass. By then the screen has started the player intent with
        // the cam's id and dismissed the wait dialog.
        Jobs.later(Duration.ofSeconds(3));
        assertEquals(cam.getId(), shadowOf(Jobs.app()).getNextStartedActivity().getLongExtra("id", 0));
        assertFalse(wait.isShowing());
    }

    @Test
    public void showsTheEmptyViewWithoutCams() throws Exception {
        Activity list = Jobs.launch();
        ListView view = list.findViewById(R.id.list_view);
        assertEquals(0, view.getCount());
        assertEquals(View.VISIBLE, view.getEmptyView().getVisibility());
        // The create button is still found with no cams, so an empty list still offers a way to
        // add one.
        assertNotNull(list.findViewById(R.id.createCam));
    }

    /** Job 16: the about dialog shows the app name and the about text with a tappable link. */
    @Test
    public void showsTheAboutDialog() throws Exception {
        Activity list = Jobs.launch();
        shadowOf(list).clickMenuItem(R.id.info);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Dafang App", ((TextView) about.findViewById(R.id.alertTitle)).getText().toString());
        TextView body = about.findViewById(R.id.textView);
        // The LinkMovementMethod makes the URLSpan in the body respond to taps.
        assertTrue(body.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertTrue(links[0].getURL().startsWith("https://"));
    }
}
