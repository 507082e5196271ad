package io.ext.medinvention.dafangcam.command;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.ext.medinvention.dafangcam.data.Cam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches the current picture and writes it to the output file as JPEG instead of returning text.
 */
public class GetImage extends AbstractCommand {

    private File output;

    /**
     * Constructor with Cam parameter
     *
     * @param cam
     */
    public GetImage(final Cam cam, final File output) {
        super(cam);
        this.output = output;
    }

    /**
     * Return the API URL
     *
     * @return command URL
     * @throws Exception
     */
    @Override
    public String getURI() throws Exception {
        // currentpic.cgi sits next to action.cgi, so only the script name changes.
        return this.control.replace("action.cgi", "currentpic.cgi");
    }

    /**
     * Parse API Response associated to the command
     *
     * @param response
     * @throws IOException
     */
    @Override
    public String parseResponse(final InputStream response) throws IOException {
        // The picture is decoded and then re-encoded as JPEG at quality 90, so the saved bytes
        // differ from what the camera sent.
        Bitmap bitmap = BitmapFactory.decodeStream(response);
        FileOutputStream out = new FileOutputStream(output);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } finally {
            out.close();
        }
        // Only the file name is returned, not its path.
        return this.output.getName();
    }

    /**
     * Return the API DATA
     *
     * @return command DATA
     */
    @Override
    public String getData() {
        return null;
    }

    /**
     * Test the validity of the response
     *
     * @param response
     * @return validity
     */
    @Override
    public boolean isValid(String response) {
        return true;
    }
}
