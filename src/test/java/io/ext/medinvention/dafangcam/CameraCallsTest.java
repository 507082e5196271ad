/*
 * Drives camera commands through Runner and checks the text each one ends with. Each command runs
 * against a local Camera server, or against a plain HTTP server from Jobs.answering. run turns
 * every outcome into a single string: the camera's answer on success, or
 * Runner.errorCodeTranslate's message on error. That lets each test compare one value per case.
 * The cases covered are SSL validation, Basic auth, redirects, malformed and unreachable URLs, and
 * the IsOn, GetStatus and NightVision commands.
 */
package io.ext.medinvention.dafangcam;

import com.sun.net.httpserver.HttpServer;

import io.ext.medinvention.dafangcam.command.AbstractCommand;
import io.ext.medinvention.dafangcam.command.Command;
import io.ext.medinvention.dafangcam.command.EventCommand;
import io.ext.medinvention.dafangcam.command.GetStatus;
import io.ext.medinvention.dafangcam.command.IsOn;
import io.ext.medinvention.dafangcam.command.NightVision;
import io.ext.medinvention.dafangcam.data.Cam;
import io.ext.medinvention.dafangcam.runner.Runner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 19 and 20: commands through Runner to the camera, and the ways they fail. */
@RunWith(RobolectricTestRunner.class)
public class CameraCallsTest {

    /** What one command came back with: the camera's answer, or the Runner's message. */
    private static String run(AbstractCommand command) {
        // A one-element array, because the anonymous callback can only write through an
        // effectively final local. A null entry means "not finished yet".
        String[] result = new String[1];
        Runner.execute(command, new EventCommand() {
            @Override
            public void onBeforeSend() {
            }

            @Override
            public void onSuccess(String response) {
                result[0] = response;
            }

            @Override
            public void onError(int responseCode) {
                // Errors arrive as codes. Translating them here lets each test assert on the same
                // message the user would see.
                result[0] = Runner.errorCodeTranslate(responseCode);
            }

            @Override
            public void onComplete() {
            }
        });
        // Runner works in the background. await keeps running the main looper, where onSuccess or
        // onError is delivered, until one of them fills the slot. If neither fills it within 15 s,
        // the test fails with "timed out".
        Jobs.await(() -> result[0] != null);
        return result[0];
    }

    private static Cam cam(String control, String username, String password, boolean validateSSL) {
        Cam cam = new Cam();
        cam.setControl(control);
        cam.setUsername(username);
        cam.setPassword(password);
        cam.setValidateSSL(validateSSL);
        return cam;
    }

    @Test
    public void httpsFollowsValidateSSL() throws Exception {
        // The same server is reached twice by the same command, and only validateSSL changes. With
        // false the call goes through and IsOn reads "ON". With true it ends in the SSL error
        // message.
        try (Camera camera = Camera.start(0, 0, null, null, true)) {
            assertEquals("ON", run(new IsOn(cam(camera.controlUrl(), null, null, false))));
            assertEquals("Oups, SSL error !", run(new IsOn(cam(camera.controlUrl(), null, null, true))));
        }
    }

    /** Job 19: the cam's credentials go as HTTP Basic auth; a refusal says so. */
    @Test
    public void sendsTheCredentials() throws Exception {
        try (Camera camera = Camera.start(0, 0, "admin", "secret", false)) {
            assertEquals("ON", run(new IsOn(cam(camera.controlUrl(), "admin", "secret", false))));
            assertEquals("Oups, Unauthorized Access !", run(new IsOn(cam(camera.controlUrl(), "admin", "wrong", false))));
            // Sending no credentials at all is refused the same way as a wrong password.
            assertEquals("Oups, Unauthorized Access !", run(new IsOn(cam(camera.controlUrl(), null, null, false))));
        }
    }

    @Test
    public void redirectsBadURLsAndUnreachableCamerasGiveTheirMessages() throws Exception {
        // Every request gets a 302 pointing at an https address. Runner reports this as a
        // redirection, with its hint to use HTTPS, rather than following it.
        HttpServer moved = Jobs.answering(302, "", "https://127.0.0.1/cgi-bin/status.cgi");
        try {
            assertEquals("Oups, Redirection response, may be you must use HTTPS instead HTTP !",
                    run(new IsOn(cam(Jobs.url(moved), null, null, false))));
        } finally {
            moved.stop(0);
        }
        // A control value with no scheme never reaches the network and is reported as a malformed
        // URI.
        assertEquals("Oups, Malformed control URI !", run(new IsOn(cam("camera/cgi-bin/action.cgi", null, null, false))));
        // Nothing listens on port 1 of the loopback address, so the connection fails and the
        // generic call error is given.
        assertEquals("Oups, Call cam error !", run(new IsOn(cam("http://127.0.0.1:1/cgi-bin/action.cgi", null, null, false))));
    }

    /** Job 20: IsOn, GetStatus and NightVision reach their scripts; IsOn reads the answer. */
    @Test
    public void runsTheOtherCommands() throws Exception {
        try (Camera camera = Camera.start(0, 0, null, null, false)) {
            Cam cam = cam(camera.controlUrl(), null, null, false);
            assertEquals("ON", run(new IsOn(cam)));
            assertTrue(run(new GetStatus(cam, Command.StatusType.FULL)).contains("Fang Hacks"));
            // Runs every status type once. Each run must reach onSuccess or onError within await's
            // deadline, so a type that never completes fails the test here.
            for (Command.StatusType type : Command.StatusType.values()) {
                run(new GetStatus(cam, type));
            }
            assertTrue(run(new GetStatus(cam, Command.StatusType.LOG)).contains("status.cgi"));
            assertTrue(run(new GetStatus(cam, Command.StatusType.NETWORK)).contains("wlan0"));
            run(new NightVision(cam, Command.NightVisionStatus.ON));
            // camera.state reads the server's own record of what the last action.cgi request
            // switched, so it shows that the command reached the camera.
            assertTrue(camera.state("ir_led"));
            run(new NightVision(cam, Command.NightVisionStatus.OFF));
            assertTrue(camera.state("ir_cut"));
            assertTrue(camera.requests.contains("action.cgi?cmd=toggle-rtsp-nightvision-off"));
        }
        // A server that answers 200 with a page that is not the camera's: IsOn reads that answer
        // as "OFF" instead of failing.
        HttpServer other = Jobs.answering(200, "<html>It works!</html>", null);
        try {
            assertEquals("OFF", run(new IsOn(cam(Jobs.url(other), null, null, false))));
        } finally {
            other.stop(0);
        }
    }
}
