/*
 * Tests for the multi-view flow. A menu item in the list opens a dialog of cam spinners, and its
 * positive button starts MultiPlayerActivity with one player fragment for each slot that holds a
 * cam. Reopening the dialog later shows the same picks. Each test runs against the fresh camera
 * from WithCamera, whose request log shows what a player sent. pickers and picker are the shared
 * steps that open the dialog and read its spinners.
 */
package io.ext.medinvention.dafangcam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import io.ext.medinvention.dafangcam.activity.MultiPlayerActivity;
import io.ext.medinvention.dafangcam.data.Cam;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: up to four cams played at once, each player moving its own camera (job 7). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiViewTest extends WithCamera {

    /**
     * Clicks the multi menu item, lets 100 ms pass so the dialog fragment gets shown, then looks
     * it up by tag. If the fragment is absent, the test fails with a NullPointerException on the
     * getDialog call.
     */
    private static AlertDialog pickers(AppCompatActivity list) {
        shadowOf(list).clickMenuItem(R.id.multi);
        Jobs.later(Duration.ofMillis(100));
        DialogFragment fragment = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("MultiPlayerDialogFragment");
        return (AlertDialog) fragment.getDialog();
    }

    private static Spinner picker(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void playsThePickedCams() throws Exception {
        Cam porch = Jobs.store("Porch", camera.rtspUri(), camera.controlUrl(), "admin", "secret", false, false, null);
        Cam garden = Jobs.store("Garden", camera.rtspUri(), null, null, null, false, false, null);
        AppCompatActivity list = (AppCompatActivity) Jobs.launch();
        AlertDialog dialog = pickers(list);
        // With two cams stored the spinner has three entries. Position 1 is Porch and position 2
        // is Garden, so the cams follow in the order they were stored and position 0 is no cam.
        assertEquals(3, picker(dialog, R.id.cam0_selector).getCount());
        picker(dialog, R.id.cam0_selector).setSelection(1);
        // Slot 1 is left at position 0. The picks land in players in slot order: slot 0 goes to
        // player0 as "[Cam 1]" and slot 2 goes to player1 as "[Cam 3]", with labels numbered by
        // slot from 1. player2 is left with no cam.
        picker(dialog, R.id.cam2_selector).setSelection(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.idle();

        MultiPlayerActivity multi = Jobs.next(MultiPlayerActivity.class);
        Fragment first = multi.getSupportFragmentManager().findFragmentById(R.id.player0);
        Fragment second = multi.getSupportFragmentManager().findFragmentById(R.id.player1);
        assertEquals("[Cam 1]", ((TextView) first.getView().findViewById(R.id.tag_text)).getText().toString());
        assertEquals("[Cam 3]", ((TextView) second.getView().findViewById(R.id.tag_text)).getText().toString());
        assertEquals(porch.getId(), ((Cam) ReflectionHelpers.getField(first, "cam")).getId());
        assertEquals(garden.getId(), ((Cam) ReflectionHelpers.getField(second, "cam")).getId());
        // The first player's media player starts with volume 0.
        assertEquals(0, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(first, "mMediaPlayer"), "volume"));
        assertNull(ReflectionHelpers.getField(multi.getSupportFragmentManager().findFragmentById(R.id.player2), "cam"));

        // A swipe from x 50 to x 250 on the first player's video goes left to right, which the app
        // turns into motor_left, as the same swipe does in PlayTest.
        Jobs.swipe(((ViewGroup) first.getView()).getChildAt(0), 50, 150, 250, 150);
        Jobs.await(() -> camera.requests.contains("action.cgi?cmd=motor_left"));

        // A second launch of the list shows the dialog with the earlier selections restored.
        AlertDialog again = pickers((AppCompatActivity) Jobs.launch());
        assertEquals(1, picker(again, R.id.cam0_selector).getSelectedItemPosition());
        assertEquals(2, picker(again, R.id.cam2_selector).getSelectedItemPosition());
    }

    @Test
    public void nothingPickedOpensNothing() throws Exception {
        // One cam is stored and every spinner is left at its first entry, so OK must start no
        // activity.
        Jobs.store("Porch", camera.rtspUri(), null, null, null, false, false, null);
        AlertDialog dialog = pickers((AppCompatActivity) Jobs.launch());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertNull(shadowOf(Jobs.app()).getNextStartedActivity());
    }
}
