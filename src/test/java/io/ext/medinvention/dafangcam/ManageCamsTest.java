/*
 * Drives the create, update and delete forms from the list screen, against the Camera server that
 * WithCamera provides as the inherited camera field. Text is set straight into the EditTexts and
 * buttons are clicked, and Jobs.next follows each screen the app starts. Results are checked in
 * the form views, in the snackbar and toasts on the list, and in the database read back with
 * Jobs.find. Cam ids are looked up as 1 in the create tests, so each test expects the first stored
 * cam to get id 1.
 */
package io.ext.medinvention.dafangcam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import io.ext.medinvention.dafangcam.activity.CreateActivity;
import io.ext.medinvention.dafangcam.activity.ListActivity;
import io.ext.medinvention.dafangcam.activity.UpdateActivity;
import io.ext.medinvention.dafangcam.data.Cam;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 2 to 5: adding, checking, editing and deleting cams from the list screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageCamsTest extends WithCamera {

    /**
     * setText fills the field directly with no key events, which is enough for the form to read it
     * on save.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String snackbar(Activity list) {
        // The snackbar's text view has the design library's own id, found by searching the list
        // activity's views.
        return ((TextView) list.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    private static CreateActivity create() throws Exception {
        // Reaching the form through the list's button also checks that the button starts
        // CreateActivity.
        Jobs.launch().findViewById(R.id.createCam).performClick();
        return Jobs.next(CreateActivity.class);
    }

    /** Job 2: the validator's messages on bad input, then a valid form is stored and listed. */
    @Test
    public void addsACam() throws Exception {
        CreateActivity form = create();
        type(form, R.id.uri_edittext, "http://not-a-stream");
        form.findViewById(R.id.save_cam).performClick();
        assertEquals("Name can't be empty", ((EditText) form.findViewById(R.id.name_edittext)).getError().toString());
        assertEquals("URI must be a valid RTSP", ((EditText) form.findViewById(R.id.uri_edittext)).getError().toString());
        // With invalid input nothing is stored, so no cam with id 1 exists yet.
        assertNull(Jobs.find(1));

        type(form, R.id.name_edittext, "Porch");
        type(form, R.id.uri_edittext, camera.rtspUri());
        // Ticking the Dafang box shows the control field. Ticking auto-restart then enables the
        // stream type choice, with H264 selected by default.
        form.findViewById(R.id.checkDanfag).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.control_edittext).getVisibility());
        form.findViewById(R.id.autoRestartServer).performClick();
        assertTrue(form.findViewById(R.id.MJPEGCheck).isEnabled());
        assertTrue(((RadioButton) form.findViewById(R.id.H264Check)).isChecked());
        type(form, R.id.control_edittext, camera.controlUrl());
        form.findViewById(R.id.save_cam).performClick();

        Activity list = Jobs.next(ListActivity.class);
        assertEquals("Cam \"Porch\" was created", snackbar(list));
        View row = ((ListView) list.findViewById(R.id.list_view)).getChildAt(0);
        assertEquals("Porch", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The cam created by the valid form is the first row written, hence id 1.
        Cam stored = Jobs.find(1);
        assertEquals(camera.controlUrl(), stored.getControl());
        assertTrue(stored.isAutoRestartServer());
        assertEquals("H264", stored.getServerType());
    }

    /** Unticking the Dafang box hides and clears the camera fields and the stream type. */
    @Test
    public void theDafangBoxClearsTheCameraFields() throws Exception {
        CreateActivity form = create();
        form.findViewById(R.id.checkDanfag).performClick();
        type(form, R.id.control_edittext, camera.controlUrl());
        type(form, R.id.username_edittext, "admin");
        form.findViewById(R.id.autoRestartServer).performClick();
        // The second click unticks the box. Everything typed or ticked after the first click must
        // then be hidden, emptied or unchecked, and the H264 radio both unchecked and disabled.
        form.findViewById(R.id.checkDanfag).performClick();

        assertEquals(View.GONE, form.findViewById(R.id.control_edittext).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.serverTypeCheck).getVisibility());
        assertEquals("", text(form, R.id.control_edittext) + text(form, R.id.username_edittext));
        assertFalse(((CheckBox) form.findViewById(R.id.autoRestartServer)).isChecked());
        assertFalse(((RadioButton) form.findViewById(R.id.H264Check)).isChecked());
        assertFalse(form.findViewById(R.id.H264Check).isEnabled());
    }

    /** Job 3: Check shows currentpic.cgi's image and keeps its path, so the saved cam shows it. */
    @Test
    public void checksThePreview() throws Exception {
        CreateActivity form = create();
        type(form, R.id.name_edittext, "Porch");
        type(form, R.id.uri_edittext, camera.rtspUri());
        form.findViewById(R.id.checkDanfag).performClick();
        type(form, R.id.control_edittext, camera.controlUrl());
        type(form, R.id.username_edittext, "admin");
        type(form, R.id.password_edittext, "secret");
        form.findViewById(R.id.checkCam).performClick();
        ImageView preview = form.findViewById(R.id.camPreview);
        // Check fetches the picture in the background. Waiting for the drawable covers the
        // download, the decode and the view update.
        Jobs.await(() -> preview.getDrawable() != null);

        // The width comes from the image the Camera server serves for currentpic.cgi.
        assertEquals(320, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        assertTrue(camera.requests.contains("currentpic.cgi"));
        // The form keeps the saved picture's path in the preview field. Save stores that same path
        // on the cam, and the list row then shows it.
        String path = text(form, R.id.preview_edittext);
        assertTrue(new File(path).isFile());
        form.findViewById(R.id.save_cam).performClick();
        Activity list = Jobs.next(ListActivity.class);
        assertEquals(path, Jobs.find(1).getPreview());
        View row = ((ListView) list.findViewById(R.id.list_view)).getChildAt(0);
        assertNotNull(((ImageView) row.findViewById(R.id.cam_preview)).getDrawable());
    }

    @Test
    public void checkWithoutControlOrRefusedSaysWhy() throws Exception {
        CreateActivity form = create();
        form.findViewById(R.id.checkCam).performClick();
        // Without a control URL, Check stops at once with a toast and makes no request.
        assertEquals("Can't Check cam without control URI", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.checkDanfag).performClick();
        type(form, R.id.control_edittext, camera.controlUrl());
        type(form, R.id.username_edittext, "admin");
        type(form, R.id.password_edittext, "wrong");
        form.findViewById(R.id.checkCam).performClick();
        // A wrong password gives the unauthorized message as a toast, and no picture is shown.
        Jobs.await(() -> "Oups, Unauthorized Access !".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((ImageView) form.findViewById(R.id.camPreview)).getDrawable());
    }

    /** Job 4: a long press opens the stored cam; Update keeps what was not changed. */
    @Test
    public void editsACam() throws Exception {
        Cam cam = Jobs.store("Porch", camera.rtspUri(), camera.controlUrl(), "admin", "secret", true, true, "MJPEG");
        Activity list = Jobs.launch();
        ListView rows = list.findViewById(R.id.list_view);
        // Holding the first row's middle for a second opens the update form for that cam.
        Jobs.longPress(rows, 20, rows.getChildAt(0).getHeight() / 2f);

        UpdateActivity form = Jobs.next(UpdateActivity.class);
        assertEquals("Porch", text(form, R.id.name_edittext));
        assertEquals(camera.controlUrl(), text(form, R.id.control_edittext));
        assertTrue(((RadioButton) form.findViewById(R.id.MJPEGCheck)).isChecked());
        type(form, R.id.name_edittext, "Front door");
        // Only the name was changed. The stored server type, password and secured RTSP flag must
        // come through the update unchanged.
        form.findViewById(R.id.btn_update).performClick();

        list = Jobs.next(ListActivity.class);
        assertEquals("Cam \"Front door\" was updated", snackbar(list));
        Cam stored = Jobs.find(cam.getId());
        assertEquals("Front door", stored.getName());
        assertEquals("MJPEG", stored.getServerType());
        assertEquals("secret", stored.getPassword());
        assertTrue(stored.isSecuredRTSP());
    }

    /** Job 5: Delete removes the cam and the list says so. */
    @Test
    public void deletesACam() throws Exception {
        Cam cam = Jobs.store("Porch", camera.rtspUri(), null, null, null, false, false, null);
        // Opens the update form directly with the cam's id, skipping the long press.
        UpdateActivity form = Jobs.open(UpdateActivity.class, new Intent().putExtra("id", cam.getId()));
        form.findViewById(R.id.btn_delete).performClick();

        Activity list = Jobs.next(ListActivity.class);
        assertEquals("Cam \"Porch\" was deleted", snackbar(list));
        assertNull(Jobs.find(cam.getId()));
        // After the delete the list reloads empty and the database no longer holds the cam.
        assertEquals(0, ((ListView) list.findViewById(R.id.list_view)).getCount());
    }
}
