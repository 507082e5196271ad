package io.ext.medinvention.dafangcam;

import org.junit.After;
import org.junit.Before;

import standin.Camera;

/** Tests that run against the camera stand-in, started afresh with a user for each test. */
public abstract class WithCamera {

    protected Camera camera;

    @Before
    public void startCamera() throws Exception {
        camera = Camera.start(0, 0, "admin", "secret", false);
    }

    @After
    public void stopCamera() throws Exception {
        camera.close();
    }
}
