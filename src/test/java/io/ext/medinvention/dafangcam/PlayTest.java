/*
 * Tests for PlayActivity against the camera from WithCamera. They cover opening a cam from the
 * list, the return to the list on a stream error, swipes that send motor commands, snapshots,
 * recording, the configuration dialog's switches and actions, and the tap that hides the controls.
 * Most tests store a cam through dafang(), which has a control URL, credentials and MJPEG, and
 * open it through play(), which returns only once the config button is enabled. The assertions
 * read camera.requests and camera states, the latest toast, and the next started activity from the
 * shadow application.
 */
package io.ext.medinvention.dafangcam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;

import io.ext.medinvention.dafangcam.activity.ListActivity;
import io.ext.medinvention.dafangcam.activity.PlayActivity;
import io.ext.medinvention.dafangcam.data.Cam;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 to 12: playing a cam and controlling the camera from the player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest extends WithCamera {

    private Cam dafang() {
        // Both flags are set and MJPEG is the stored stream type. With this cam, a tap in the list
        // makes the app send rtsp_stop before mjpeg_start, as playsACam checks.
        return Jobs.store("Porch", camera.rtspUri(), camera.controlUrl(), "admin", "secret", true, true, "MJPEG");
    }

    /** PlayActivity for a cam, once the camera's states are read. */
    private static PlayActivity play(Cam cam) {
        PlayActivity player = Jobs.open(PlayActivity.class, new Intent().putExtra("id", cam.getId()));
        // Actions tried before the config button is enabled could run before the player is ready,
        // so every test that uses play() waits for it first.
        Jobs.await(() -> player.findViewById(R.id.configBtn).isEnabled());
        return player;
    }

    private static View video(Activity player) {
        // The first child of the video frame is the view that receives the taps and swipes in
        // these tests.
        return ((ViewGroup) player.findViewById(R.id.video_surface_frame)).getChildAt(0);
    }

    private static boolean started(Class<?> type) {
        // This peeks and does not remove, so a later Jobs.next or getNextStartedActivity can still
        // take the same intent. If no activity has started it gives false rather than throwing.
        Intent next = shadowOf(Jobs.app()).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(type.getName());
    }

    /** Job 6: a tap restarts the stream type that is stored, then plays the URI with the credentials. */
    @Test
    public void playsACam() throws Exception {
        Cam cam = dafang();
        ListView rows = Jobs.launch().findViewById(R.id.list_view);
        // Taps at x 20, halfway down the first visible row, which opens the first cam.
        Jobs.tap(rows, 20, rows.getChildAt(0).getHeight() / 2f);
        Jobs.await(() -> started(PlayActivity.class));
        int stop = camera.requests.indexOf("action.cgi?cmd=rtsp_stop");
        // Both requests must be present and in that order. If mjpeg_start is missing, indexOf
        // gives -1 and the comparison fails.
        assertTrue(stop >= 0 && stop < camera.requests.indexOf("action.cgi?cmd=mjpeg_start"));

        PlayActivity player = Jobs.next(PlayActivity.class);
        Object mediaPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        // The media's URI is the stored URI unchanged. The credentials travel separately as LibVLC
        // options, checked on the next lines.
        assertEquals(cam.getUri(), ReflectionHelpers.getField(ReflectionHelpers.getField(mediaPlayer, "media"), "uri").toString());
        List<String> options = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mLibVLC"), "options");
        assertTrue(options.contains("--rtsp-user=admin") && options.contains("--rtsp-pwd=secret"));
        // The camera logs "rtsp" when its RTSP port accepts a connection, so this waits until the
        // player has actually connected.
        Jobs.await(() -> camera.requests.contains("rtsp"));
    }

    @Test
    public void aStreamErrorReturnsToTheList() {
        Cam cam = Jobs.store("Gone", "rtsp://127.0.0.1:1/live", null, null, null, false, false, null);
        Jobs.open(PlayActivity.class, new Intent().putExtra("id", cam.getId()));
        Jobs.await(() -> started(ListActivity.class));
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    /** Once the list is scrolled, a tap still opens the cam of the row under the finger. */
    @Test
    public void aTapOnAScrolledListOpensTheRowUnderTheFinger() throws Exception {
        // Twelve cams are stored so the list can scroll. The test relies on their ids running from
        // 1 to 12 in store order.
        for (int i = 1; i <= 12; i++) {
            Jobs.store("Cam " + i, "rtsp://127.0.0.1:1/" + i, null, null, null, false, false, null);
        }
        Activity list = Jobs.launch();
        ListView rows = list.findViewById(R.id.list_view);
        // Worked example: setSelection(6) makes row 6 the first visible one, so child 0 is the
        // seventh cam, "Cam 7", and the tap must start the player with id 7.
        rows.setSelection(6);
        Jobs.later(Duration.ofMillis(100));
        assertEquals(6, rows.getFirstVisiblePosition());
        Jobs.tap(rows, 20, rows.getChildAt(0).getHeight() / 2f);
        assertEquals(7, shadowOf(Jobs.app()).getNextStartedActivity().getLongExtra("id", 0));
    }

    /** Job 7: each swipe on the video sends its motor command; errors show translated. */
    @Test
    public void movesTheCamera() throws Exception {
        PlayActivity player = play(dafang());
        View video = video(player);
        // Finger directions map to motors in reverse: upward gives motor_down, left to right gives
        // motor_left, right to left gives motor_right, and downward gives motor_up.
        Jobs.swipe(video, 100, 300, 100, 50);
        Jobs.swipe(video, 50, 200, 300, 200);
        Jobs.swipe(video, 300, 200, 50, 200);
        Jobs.swipe(video, 100, 50, 100, 300);
        // motor_up is the last command sent, so waiting for it lets the exact order of all four be
        // checked next.
        Jobs.await(() -> camera.requests.contains("action.cgi?cmd=motor_up"));
        List<String> moves = camera.requests.stream().filter(request -> request.contains("motor_")).collect(Collectors.toList());
        assertEquals(List.of("action.cgi?cmd=motor_down", "action.cgi?cmd=motor_left", "action.cgi?cmd=motor_right",
                "action.cgi?cmd=motor_up"), moves);

        // Once the camera is closed, the next motor call fails, and the app shows its error text
        // as a toast.
        camera.close();
        Jobs.swipe(video, 100, 300, 100, 50);
        Jobs.await(() -> "Oups, Call cam error !".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 8: with a control URL the Shot button saves currentpic.cgi's picture to the gallery. */
    @Test
    public void takesASnapshot() throws Exception {
        PlayActivity player = play(dafang());
        // Granting both storage permissions first lets the Shot button go straight to the camera
        // instead of asking for them.
        shadowOf(Jobs.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Clears any earlier toast so that the wait below ends only on the snapshot's own message.
        ShadowToast.reset();
        player.findViewById(R.id.shotBtn).performClick();
        Jobs.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Image saved in Gallery", ShadowToast.getTextOfLatestToast());
        assertTrue(camera.requests.contains("currentpic.cgi"));
    }

    /** Without the storage permissions the Shot button asks for them first. */
    @Test
    public void aSnapshotAsksForStorageFirst() throws Exception {
        PlayActivity player = play(dafang());
        player.findViewById(R.id.shotBtn).performClick();
        // Checked right after the click: the first permission asked for is write storage, and no
        // picture request has gone out yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(camera.requests.contains("currentpic.cgi"));
    }

    /**
     * Job 8 without a control URL: the Shot button asks for a screen capture. Robolectric has no
     * MediaProjection to grant, so the app goes as far as the consent screen and its refusal.
     */
    @Test
    public void aSnapshotWithoutControlCapturesTheScreen() throws Exception {
        // This cam has no control URL or credentials, which sends the Shot button down the
        // screen-capture path.
        Cam cam = Jobs.store("Garden", camera.rtspUri(), null, null, null, false, false, null);
        PlayActivity player = play(cam);
        shadowOf(Jobs.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        player.findViewById(R.id.shotBtn).performClick();
        Intent consent = shadowOf(player).getNextStartedActivityForResult().intent;
        assertNotNull(consent);
        // Refusing consent makes the app show "No no".
        shadowOf(player).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("No no", ShadowToast.getTextOfLatestToast());
    }

    /** Job 9: Recording starts and stops the camera's recording; the icon blinks while it runs. */
    @Test
    public void records() throws Exception {
        PlayActivity player = play(dafang());
        Button recording = player.findViewById(R.id.recordingBtn);
        View icon = player.findViewById(R.id.recordingIcon);
        recording.performClick();
        // The button text changes only after the camera has answered, and then the camera's
        // recording state must be on.
        Jobs.await(() -> "Stop recording".equals(recording.getText().toString()));
        assertTrue(camera.state("recording"));
        // Half a second apart the icon is visible and then gone, so it blinks with a half-second
        // step.
        Jobs.later(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, icon.getVisibility());
        Jobs.later(Duration.ofMillis(500));
        assertEquals(View.GONE, icon.getVisibility());

        recording.performClick();
        Jobs.await(() -> "Start recording".equals(recording.getText().toString()));
        assertFalse(camera.state("recording"));
        // Two seconds after stopping, the icon is still gone, so the blinking has stopped and not
        // merely paused on a hidden step.
        Jobs.later(Duration.ofSeconds(2));
        assertEquals(View.GONE, icon.getVisibility());
    }

    /**
     * Opens the configuration dialog and returns its decor view so findViewById reaches the
     * switches and buttons. Each call clicks the config button again, so runsTheCameraActions
     * opens it once for each action.
     */
    private static View dialog(PlayActivity player) {
        player.findViewById(R.id.configBtn).performClick();
        Jobs.later(Duration.ofMillis(100));
        DialogFragment dialog = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("ConfigurationDialogFragment");
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** Job 10: the switches show the camera's states and each flip sends its command. */
    @Test
    public void changesTheCameraSettings() throws Exception {
        PlayActivity player = play(dafang());
        View dialog = dialog(player);
        // These match the camera's starting states: blue LED and IR cut are on, IR LED is off.
        assertTrue(((Switch) dialog.findViewById(R.id.blueLedSwitch)).isChecked());
        assertTrue(((Switch) dialog.findViewById(R.id.irCutSwitch)).isChecked());
        assertFalse(((Switch) dialog.findViewById(R.id.irLedSwitch)).isChecked());

        // The two arrays are paired by index: each switch id must sit at the same position as the
        // camera state it changes.
        int[] switches = {R.id.autoNightVisitionSwitch, R.id.irLedSwitch, R.id.irCutSwitch, R.id.blueLedSwitch,
                R.id.yellowLedSwitch, R.id.soundSwitch, R.id.motionDetectionSwitch, R.id.mqttStatusSwitch, R.id.mqttControlSwitch};
        String[] states = {"auto_night_detection", "ir_led", "ir_cut", "blue_led", "yellow_led", "sound_on_startup",
                "motion_detection", "mqtt_status", "mqtt_control"};
        boolean[] before = new boolean[states.length];
        for (int i = 0; i < switches.length; i++) {
            // Records each state before its switch is clicked, so the check below holds whatever
            // the starting value was.
            before[i] = camera.state(states[i]);
            dialog.findViewById(switches[i]).performClick();
        }
        // mqtt_control is flipped last. Once it changes, every earlier state is expected to have
        // changed too.
        Jobs.await(() -> camera.state("mqtt_control"));
        for (int i = 0; i < states.length; i++) {
            assertEquals(states[i], !before[i], camera.state(states[i]));
        }

        // The camera's motion_tracking becomes true only through action.cgi set_region_of_interest
        // with motion_tracking=true in the form, so this switch must post that and then return to
        // the list.
        dialog.findViewById(R.id.motionSwitch).performClick();
        Jobs.await(() -> started(ListActivity.class));
        assertTrue(camera.state("motion_tracking"));
    }

    /** Job 11: calibrate and audio test reach the camera; reboot replays the cam from the list. */
    @Test
    public void runsTheCameraActions() throws Exception {
        Cam cam = dafang();
        PlayActivity player = play(cam);
        dialog(player).findViewById(R.id.calibrateBtn).performClick();
        Jobs.await(() -> "Calibrating".equals(ShadowToast.getTextOfLatestToast()));
        dialog(player).findViewById(R.id.audioTestBtn).performClick();
        Jobs.await(() -> "Audio testing".equals(ShadowToast.getTextOfLatestToast()));
        // Checked after both toasts, since the motor_calibrate request is made before the app
        // reports calibrating.
        assertTrue(camera.requests.contains("action.cgi?cmd=motor_calibrate"));

        dialog(player).findViewById(R.id.rebootBtn).performClick();
        Jobs.await(() -> started(ListActivity.class));
        assertTrue(camera.requests.contains("action.cgi?cmd=reboot"));
        // Taking the list activity makes it run. After 3 s it opens the player again for the cam
        // that was rebooted, with the same id.
        Jobs.next(ListActivity.class);
        Jobs.later(Duration.ofSeconds(3));
        Jobs.await(() -> started(PlayActivity.class));
        assertEquals(cam.getId(), shadowOf(Jobs.app()).getNextStartedActivity().getLongExtra("id", 0));
    }

    /** Shutdown goes back to the list with the focus on the cam. */
    @Test
    public void shutsTheCameraDown() throws Exception {
        Cam cam = dafang();
        dialog(play(cam)).findViewById(R.id.shutdownBtn).performClick();
        Jobs.await(() -> started(ListActivity.class));
        assertTrue(camera.requests.contains("action.cgi?cmd=shutdown"));
        Activity list = Jobs.next(ListActivity.class);
        // After 500 ms the id view in the first row, the shut-down cam's row, holds the focus.
        Jobs.later(Duration.ofMillis(500));
        ListView rows = list.findViewById(R.id.list_view);
        assertTrue(rows.getChildAt(0).findViewById(R.id.id).isFocused());
    }

    /** Job 12: a tap on the video shows or hides the buttons. */
    @Test
    public void aTapTogglesTheControls() throws Exception {
        PlayActivity player = play(dafang());
        View shot = player.findViewById(R.id.shotBtn), config = player.findViewById(R.id.configBtn);
        assertEquals(View.VISIBLE, shot.getVisibility());
        // The first tap hides the Shot and config buttons and the second shows them again.
        Jobs.tap(video(player), 100, 100);
        assertEquals(View.GONE, shot.getVisibility());
        assertEquals(View.GONE, config.getVisibility());
        Jobs.tap(video(player), 100, 100);
        assertEquals(View.VISIBLE, config.getVisibility());
    }
}
