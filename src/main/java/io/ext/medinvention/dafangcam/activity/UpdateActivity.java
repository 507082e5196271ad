/*
 * Edits or deletes one stored camera. onCreate opens the database, loads the Cam named by the "id"
 * extra and fills the form from it. It then replays the two checkbox clicks so section visibility
 * and the stream-type radios follow the stored values. onClick handles everything: update
 * validates, then binds the form into the loaded cam and saves; delete removes it; cancel just
 * leaves; check binds into a throwaway Cam and fetches a snapshot to show as preview. The database
 * stays open for the activity's lifetime and is closed in onDestroy; every exit starts
 * ListActivity with CLEAR_TOP.
 */
package io.ext.medinvention.dafangcam.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import io.ext.medinvention.dafangcam.R;
import io.ext.medinvention.dafangcam.command.Command;
import io.ext.medinvention.dafangcam.command.EventCommand;
import io.ext.medinvention.dafangcam.command.GetImage;
import io.ext.medinvention.dafangcam.data.Cam;
import io.ext.medinvention.dafangcam.data.DataSourceManager;
import io.ext.medinvention.dafangcam.runner.Runner;
import io.ext.medinvention.dafangcam.util.Logger;
import io.ext.medinvention.dafangcam.validator.FormCamValidator;

import java.io.File;

/**
 * One onClick handles the four buttons and the two checkboxes, switching on the view id.
 */
public class UpdateActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = "UpdateActivity";
    private DataSourceManager dbManager;
    private EditText nameText;
    private EditText uriText;
    private EditText controlText;
    private EditText usernameText;
    private EditText passwordText;
    private EditText previewText;
    private CheckBox enableDafang;
    private CheckBox isSecuredRTSP;
    private CheckBox autoRestartServer;
    private CheckBox validateSSL;
    private View dividerPreview;
    private View dividerSecurity;
    private ImageView camPreview;
    private RadioButton H264Check;
    private RadioButton MJPEGCheck;
    private RadioGroup serverTypeCheck;

    private Button updateBtn;
    private Button deleteBtn;
    private Button cancelBtn;
    private Button checkBtn;
    private Cam cam;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Modify Cam");
        setContentView(R.layout.activity_update);
        // Kept open after onCreate because update and delete use it later; onDestroy closes it.
        dbManager = new DataSourceManager(this);
        dbManager.open();
        nameText = (EditText) findViewById(R.id.name_edittext);
        uriText = (EditText) findViewById(R.id.uri_edittext);
        controlText = (EditText) findViewById(R.id.control_edittext);
        usernameText = (EditText) findViewById(R.id.username_edittext);
        passwordText = (EditText) findViewById(R.id.password_edittext);
        dividerPreview = findViewById(R.id.dividerPreview);
        dividerSecurity = findViewById(R.id.dividerSecurity);
        camPreview = (ImageView) findViewById(R.id.camPreview);
        previewText = (EditText) findViewById(R.id.preview_edittext);
        enableDafang = (CheckBox) findViewById(R.id.checkDanfag);
        isSecuredRTSP = (CheckBox) findViewById(R.id.securedRTSP);
        autoRestartServer = (CheckBox) findViewById(R.id.autoRestartServer);
        validateSSL = (CheckBox) findViewById(R.id.validateSSL);

        MJPEGCheck = findViewById(R.id.MJPEGCheck);
        H264Check =  findViewById(R.id.H264Check);
        serverTypeCheck = findViewById(R.id.serverTypeCheck);

        updateBtn = (Button) findViewById(R.id.btn_update);
        deleteBtn = (Button) findViewById(R.id.btn_delete);
        cancelBtn = (Button) findViewById(R.id.btn_cancel);
        checkBtn = (Button) findViewById(R.id.checkCam);

        // A missing extra yields 0, which is passed to find like any other id.
        long id = getIntent().getLongExtra("id", 0);
        cam = dbManager.find(id); // if exists fetch camera
        // The early return skips all field binding and listeners; the activity is not finished,
        // ListActivity is only started.
        if (cam == null) {
            Logger.e(TAG, "Unable to edit cam with Id " + id + " not found !");
            returnHome(); // invalid id cam
            return;
        }
        // bind value
        nameText.setText(cam.getName());
        uriText.setText(cam.getUri());
        controlText.setText(cam.getControl());
        previewText.setText(cam.getPreview());
        usernameText.setText(cam.getUsername());
        passwordText.setText(cam.getPassword());
        isSecuredRTSP.setChecked(cam.isSecuredRTSP());
        autoRestartServer.setChecked(cam.isAutoRestartServer());
        validateSSL.setChecked(cam.isValidateSSL());

        // The preview value is a local file path; decodeFile returns null for a missing or
        // unreadable file, which leaves the image view empty.
        if (cam.getPreview() != null && ! TextUtils.isEmpty(cam.getPreview())) {
            camPreview.setImageBitmap(BitmapFactory.decodeFile(cam.getPreview()));
        }

        // The Dafang box is derived from whether a control value exists, not from a stored flag.
        if (cam.getControl() != null && ! TextUtils.isEmpty(cam.getControl())) {
            enableDafang.setChecked(true);
        }

        // bind event
        updateBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        checkBtn.setOnClickListener(this);
        enableDafang.setOnClickListener(this);
        autoRestartServer.setOnClickListener(this);
        //fill field
        enableDafang.callOnClick();
        autoRestartServer.callOnClick();
        // The clicks above preselect H264, so the stored stream type is restored after them.
        if (cam.isAutoRestartServer()) {
            // Each radio is checked only if the stored server type equals its enum name; with any
            // other value both end unchecked.
            H264Check.setChecked(Command.RTSPStreamType.H264.toString().equals(cam.getServerType()));
            MJPEGCheck.setChecked(Command.RTSPStreamType.MJPEG.toString().equals(cam.getServerType()));
        }

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                // Validation comes first, so the loaded cam is not altered when the form is
                // invalid.
                if (FormCamValidator.isValid(nameText, uriText, enableDafang, controlText, usernameText, passwordText, isSecuredRTSP, autoRestartServer, validateSSL)) {
                    // Binds into the same cam instance that was loaded, which is then written back
                    // by update.
                    FormCamValidator.bind(cam, nameText, uriText, controlText, previewText, usernameText, passwordText, isSecuredRTSP, autoRestartServer, validateSSL, H264Check, MJPEGCheck);
                    dbManager.update(cam);
                    returnHome("Cam \"" + cam.getName() + "\" was updated");
                }
                break;
            case R.id.btn_delete:
                // Removes the cam at once, without any confirmation step.
                dbManager.remove(cam);
                returnHome("Cam \"" + cam.getName() + "\" was deleted");
                break;
            case R.id.btn_cancel:
                returnHome();
                break;
            case R.id.checkCam:
                // Only the control field is required for a check; the other fields are bound as
                // they are.
                if(controlText.getText().toString().compareTo("") == 0){
                    Toast.makeText(this.getApplicationContext(), "Can't Check cam without control URI" , Toast.LENGTH_SHORT).show();
                }
                else {
                    // A fresh Cam is used so the check never touches the loaded cam or the
                    // database.
                    Cam newCam = new Cam();
                    FormCamValidator.bind(newCam, nameText, uriText, controlText, previewText, usernameText, passwordText, isSecuredRTSP, autoRestartServer, validateSSL, H264Check, MJPEGCheck);
                    // Built before the request with the text for code 999; onError replaces the
                    // text with the real code's translation.
                    Toast toastNok = Toast.makeText(this.getApplicationContext(), Runner.errorCodeTranslate(999), Toast.LENGTH_SHORT);
                    final ProgressDialog pDialog = new ProgressDialog(this);
                    pDialog.setMessage("Waiting for preview loading...");
                    pDialog.setCancelable(false);
                    pDialog.show();

                    // The timestamp gives every check a new file name in the app's internal files
                    // directory.
                    final File previewImage = new File(this.getApplicationContext().getFilesDir(), "preview-" + System.currentTimeMillis() + ".jpg");
                    Runner.execute(new GetImage(newCam, previewImage), new EventCommand() {
                        @Override
                        public void onSuccess(String data) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(previewImage.getAbsolutePath());
                            camPreview.setImageBitmap(myBitmap);
                            // Putting the path in previewText means a later update binds this
                            // snapshot as the cam's preview.
                            previewText.setText(previewImage.getAbsolutePath());
                            // Show preview
                            View sv = findViewById(R.id.scrollUpdate);
                            View btn = findViewById(R.id.btn_update);
                            // Scrolls to the update button's vertical position so the new preview
                            // is in view.
                            sv.scrollTo(0, (int)btn.getY());
                        }

                        @Override
                        public void onError(int code) {
                            toastNok.setText(Runner.errorCodeTranslate(code));
                            toastNok.show();
                        }

                        @Override
                        public void onComplete() {
                            // The dialog is closed only here, not in onSuccess or onError.
                            pDialog.dismiss();
                        }

                        @Override
                        public void onBeforeSend() {
                        }
                    });
                }
                break;
            case R.id.autoRestartServer:
                // Checked enables both radios in the primary color and preselects H264; unchecked
                // disables and clears both and greys them out.
                if(autoRestartServer.isChecked()){
                    H264Check.setEnabled(true);
                    MJPEGCheck.setEnabled(true);

                    H264Check.setTextColor(getResources().getColor(R.color.primary));
                    MJPEGCheck.setTextColor(getResources().getColor(R.color.primary));
                    H264Check.setButtonTintList(getResources().getColorStateList(R.color.primary));
                    MJPEGCheck.setButtonTintList(getResources().getColorStateList(R.color.primary));
                    H264Check.setChecked(true);
                } else {
                    H264Check.setEnabled(false);
                    MJPEGCheck.setEnabled(false);
                    H264Check.setChecked(false);
                    MJPEGCheck.setChecked(false);

                    H264Check.setTextColor(getResources().getColor(R.color.gray));
                    MJPEGCheck.setTextColor(getResources().getColor(R.color.gray));
                    H264Check.setButtonTintList(getResources().getColorStateList(R.color.gray));
                    MJPEGCheck.setButtonTintList(getResources().getColorStateList(R.color.gray));
                }
                break;
            case R.id.checkDanfag:
                // Shows or hides the whole Dafang section together with the preview and check
                // button.
                if(enableDafang.isChecked()){
                    dividerPreview.setVisibility(View.VISIBLE);
                    camPreview.setVisibility(View.VISIBLE);
                    checkBtn.setVisibility(View.VISIBLE);
                    controlText.setVisibility(View.VISIBLE);
                    dividerSecurity.setVisibility(View.VISIBLE);
                    isSecuredRTSP.setVisibility(View.VISIBLE);
                    autoRestartServer.setVisibility(View.VISIBLE);
                    validateSSL.setVisibility(View.VISIBLE);
                    usernameText.setVisibility(View.VISIBLE);
                    passwordText.setVisibility(View.VISIBLE);
                    serverTypeCheck.setVisibility(View.VISIBLE);

                } else {
                    dividerPreview.setVisibility(View.GONE);
                    camPreview.setVisibility(View.GONE);
                    checkBtn.setVisibility(View.GONE);
                    controlText.setVisibility(View.GONE);
                    dividerSecurity.setVisibility(View.GONE);
                    isSecuredRTSP.setVisibility(View.GONE);
                    autoRestartServer.setVisibility(View.GONE);
                    validateSSL.setVisibility(View.GONE);
                    usernameText.setVisibility(View.GONE);
                    passwordText.setVisibility(View.GONE);
                    serverTypeCheck.setVisibility(View.GONE);
                    // Clearing these means a later update binds them as empty and unchecked.
                    previewText.setText("");
                    controlText.setText("");
                    usernameText.setText("");
                    passwordText.setText("");
                    isSecuredRTSP.setChecked(false);
                    autoRestartServer.setChecked(false);
                    validateSSL.setChecked(false);
                }
                // Re-runs the autoRestart branch so the radios follow that box, which the branch
                // above may just have unchecked.
                onClick(autoRestartServer);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the connection opened in onCreate, including when onCreate returned early.
        dbManager.close();
        super.onDestroy();
    }

    /**
     * This activity is not finished; CLEAR_TOP only clears activities above an existing
     * ListActivity in the task.
     */
    public void returnHome() {
        startActivity(new Intent(getApplicationContext(), ListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public void returnHome(String result) {
        Intent intent = new Intent(getApplicationContext(), ListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The result text travels to ListActivity under the "message" key.
        intent.putExtra("message", result);
        startActivity(intent);
    }
}
