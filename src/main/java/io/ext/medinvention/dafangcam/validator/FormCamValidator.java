package io.ext.medinvention.dafangcam.validator;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import io.ext.medinvention.dafangcam.command.Command;
import io.ext.medinvention.dafangcam.data.Cam;

/**
 * Cam form validator
 */
public class FormCamValidator {

    /**
     * Bind the data of the form to the cam object
     *
     * @param cam                  Cam object to add the data to
     * @param name                 Name of the cam
     * @param uri                  URI
     * @param control              Control URL
     * @param preview              Preview
     * @param username             Username
     * @param password             Password
     * @param isSecuredRTSPEnabled Is RTSP secured
     * @param autoRestartServer    Should the media server on the camera be restarted automatically
     * @param validateSsl          Should the ssl certificate be validated
     * @param togH264              H264 Toggle button
     * @param togMJPEG             MJPEG Toggle button
     */
    public static void bind(
            final Cam cam,
            final EditText name,
            final EditText uri,
            final EditText control,
            final EditText preview,
            final EditText username,
            final EditText password,
            final CheckBox isSecuredRTSPEnabled,
            final CheckBox autoRestartServer,
            final CheckBox validateSsl,
            final RadioButton togH264,
            final RadioButton togMJPEG
    ) {
        // Text is stored exactly as typed, untrimmed, and bind runs no validation itself, so empty
        // fields become empty strings on the cam.
        cam.setName(name.getText().toString());
        cam.setUri(uri.getText().toString());
        cam.setControl(control.getText().toString());
        cam.setPreview(preview.getText().toString());
        cam.setUsername(username.getText().toString());
        cam.setPassword(password.getText().toString());
        cam.setSecuredRTSP(isSecuredRTSPEnabled.isChecked());
        cam.setAutoRestartServer(autoRestartServer.isChecked());
        cam.setValidateSSL(validateSsl.isChecked());

        // MJPEG is tested first, so it wins if both buttons report checked; with neither checked
        // the server type is cleared to null.
        if (togMJPEG.isChecked()) {
            cam.setServerType(Command.RTSPStreamType.MJPEG.toString());
        } else {
            if (togH264.isChecked()) {
                cam.setServerType(Command.RTSPStreamType.H264.toString());
            } else {
                cam.setServerType(null);
            }
        }
    }

    /**
     * Validates the form
     *
     * @param name                 Name
     * @param uri                  URI
     * @param enableDafang         Is the cam a Dafang
     * @param control              Control URL
     * @param username             Username
     * @param password             Password
     * @param isSecuredRTSPEnabled Is RTSP secured
     * @param autoRestartServer    Should the media server on the camera be restarted automatically
     * @param validateSsl          Should the ssl certificate be validated
     * @return True - valid / False - invalid
     */
    public static boolean isValid(
            final EditText name,
            final EditText uri,
            final CheckBox enableDafang,
            final EditText control,
            final EditText username,
            final EditText password,
            final CheckBox isSecuredRTSPEnabled,
            final CheckBox autoRestartServer,
            final CheckBox validateSsl) {

        // Every check still runs after a failure, so each bad field gets its own error message
        // while this flag keeps the overall result.
        boolean isValid = true;
        // Set when only one of username and password is filled, so the secured RTSP check below
        // does not overwrite that field's error.
        boolean isPasswordInvalid = false;

        // Name can't be empty
        if (!new IsNotEmpty(name.getText().toString()).check()) {
            isValid = false;
            name.setError("Name can't be empty");
        }

        // URI must be valid and not empty
        if (!new IsNotEmpty(uri.getText().toString()).check()) {
            isValid = false;
            uri.setError("URI can't be empty");
        } else if (!new IsRTSP(uri.getText().toString()).check()) {
            isValid = false;
            uri.setError("URI must be a valid RTSP");
        }

        // Control is required for a Dafang cam and must be a valid HTTP/S URL when defined
        if (!new IsNotEmpty(control.getText().toString()).check()) {
            // An empty control URL is accepted unless the Dafang box is checked.
            if (enableDafang.isChecked()) {
                isValid = false;
                control.setError("Control can't be empty");
            }
        } else if (!new IsHTTP(control.getText().toString()).check()) {
            isValid = false;
            control.setError("Control must be a valid HTTP/S");
        }

        // For a Dafang cam, username and password must be defined together
        if (enableDafang.isChecked() && new IsNotEmpty(username.getText().toString()).check()) {
            if (!new IsNotEmpty(password.getText().toString()).check()) {
                isValid = false;
                isPasswordInvalid = true;
                password.setError("Password can't be empty with username defined");
            }
        } else if (enableDafang.isChecked() && new IsNotEmpty(password.getText().toString()).check()) {
            isValid = false;
            isPasswordInvalid = true;
            username.setError("Username can't be empty with password defined");
        }

        // For a Dafang cam with secured RTSP, the username can't be empty
        if (enableDafang.isChecked() && !isPasswordInvalid) {
            if (isSecuredRTSPEnabled.isChecked()) {
                if (!new IsNotEmpty(username.getText().toString()).check()) {
                    isValid = false;
                    username.setError("Username can't be empty with secured RTSP");
                    password.setError("Password can't be empty with secured RTSP");
                }
            }
        }

        return isValid;
    }

}
