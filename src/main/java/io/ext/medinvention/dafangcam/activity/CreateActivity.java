/*
 * Adds a new Cam through a form. onCreate looks up the widgets and opens a DataSourceManager,
 * which stays open until onDestroy closes it. onClick then handles every listened click by view
 * id. Saving validates the form, binds it into a new Cam, persists it and returns to ListActivity
 * with a "message" extra. The Dafang checkbox shows or hides the control, security and preview
 * fields and resets them, and the auto-restart checkbox turns the H264/MJPEG choice on or off. The
 * check button binds the current form into a throwaway Cam, fetches a preview image through Runner
 * and GetImage, and keeps its file path in previewText.
 */
package io.ext.medinvention.dafangcam.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import io.ext.medinvention.dafangcam.R;
import io.ext.medinvention.dafangcam.command.EventCommand;
import io.ext.medinvention.dafangcam.command.GetImage;
import io.ext.medinvention.dafangcam.data.Cam;
import io.ext.medinvention.dafangcam.data.DataSourceManager;
import io.ext.medinvention.dafangcam.runner.Runner;
import io.ext.medinvention.dafangcam.validator.FormCamValidator;

import java.io.File;
import java.util.UUID;

/**
 * The activity is the listener for its own buttons and checkboxes, so all click handling goes
 * through the single onClick below.
 */
public class CreateActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText nameEditText;
    private EditText uriEditText;
    private EditText previewText;
    private EditText controlEditText;
    private EditText usernameText;
    private EditText passwordText;
    private RadioGroup serverTypeCheck;
    private RadioButton MJPEGCheck;
    private RadioButton H264Check;
    private CheckBox enableDafang;
    private CheckBox isSecuredRTSP;
    private CheckBox autoRestartServer;
    private CheckBox validateSSL;
    private Button addBtn;
    private Button cancelBtn;
    private Button checkBtn;

    private View dividerPreview;
    private View dividerSecurity;

    private ImageView camPreview;

    /**
     * Opened in onCreate and closed in onDestroy; onClick uses it only to persist the new Cam on
     * save.
     */
    private DataSourceManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Add Cam");
        setContentView(R.layout.activity_create);

        nameEditText = (EditText) findViewById(R.id.name_edittext);
        uriEditText = (EditText) findViewById(R.id.uri_edittext);
        controlEditText = (EditText) findViewById(R.id.control_edittext);
        previewText = (EditText) findViewById(R.id.preview_edittext);
        usernameText = (EditText) findViewById(R.id.username_edittext);
        passwordText = (EditText) findViewById(R.id.password_edittext);
        enableDafang = (CheckBox) findViewById(R.id.checkDanfag);
        isSecuredRTSP = (CheckBox) findViewById(R.id.securedRTSP);
        autoRestartServer = (CheckBox) findViewById(R.id.autoRestartServer);
        validateSSL = (CheckBox) findViewById(R.id.validateSSL);
        MJPEGCheck = (RadioButton) findViewById(R.id.MJPEGCheck);
        H264Check = (RadioButton) findViewById(R.id.H264Check);
        serverTypeCheck = (RadioGroup) findViewById(R.id.serverTypeCheck);
        addBtn = (Button) findViewById(R.id.save_cam);
        cancelBtn = (Button) findViewById(R.id.btn_cancel);
        checkBtn = (Button) findViewById(R.id.checkCam);

        dividerPreview = findViewById(R.id.dividerPreview);
        dividerSecurity = findViewById(R.id.dividerSecurity);

        camPreview = (ImageView) findViewById(R.id.camPreview);

        this.dbManager = new DataSourceManager(this);
        this.dbManager.open();

        addBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        enableDafang.setOnClickListener(this);
        checkBtn.setOnClickListener(this);
        autoRestartServer.setOnClickListener(this);

        // The stream type radios start disabled because auto restart starts unchecked; the
        // autoRestartServer branch of onClick is what enables them.
        MJPEGCheck.setEnabled(false);
        H264Check.setEnabled(false);
    }

    @Override
    public void onClick(final View v) {
        // Built on every click, though only the save and cancel branches start it;
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing ListActivity to the front and closes the
        // activities above it, this one included.
        Intent list_intent = new Intent(this, ListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (v.getId()) {
            case R.id.save_cam:
                // When validation fails nothing is persisted and no navigation happens, so the
                // form stays as typed.
                if (FormCamValidator.isValid(nameEditText, uriEditText, enableDafang, controlEditText, usernameText, passwordText, isSecuredRTSP, autoRestartServer, validateSSL)) {
                    Cam cam = new Cam();
                    // bind also copies previewText, which holds the path of the last preview
                    // fetched by the check button, or stays empty if none was fetched.
                    FormCamValidator.bind(cam, nameEditText, uriEditText, controlEditText, previewText, usernameText,passwordText, isSecuredRTSP, autoRestartServer, validateSSL, H264Check, MJPEGCheck);
                    this.dbManager.persist(cam);

                    //go to Main screen with a confirmation message
                    list_intent.putExtra("message", "Cam \"" + cam.getName() + "\" was created");
                    this.startActivity(list_intent);
                }
                break;
            case R.id.btn_cancel:
                this.startActivity(list_intent);
                break;
            case R.id.autoRestartServer:
                // Checking enables both stream types and preselects H264. Unchecking disables and
                // unchecks both, so a Cam without auto restart is bound with neither type
                // selected.
                if (autoRestartServer.isChecked()) {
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
            // Unchecking Dafang also empties the Dafang-only fields and unchecks their boxes, so
            // values hidden from the user are not bound and saved later.
            case R.id.checkDanfag:
                if (enableDafang.isChecked()) {
                    dividerPreview.setVisibility(View.VISIBLE);
                    camPreview.setVisibility(View.VISIBLE);
                    checkBtn.setVisibility(View.VISIBLE);
                    controlEditText.setVisibility(View.VISIBLE);
                    dividerSecurity.setVisibility(View.VISIBLE);
                    isSecuredRTSP.setVisibility((View.VISIBLE));
                    autoRestartServer.setVisibility((View.VISIBLE));
                    validateSSL.setVisibility((View.VISIBLE));
                    usernameText.setVisibility(View.VISIBLE);
                    passwordText.setVisibility(View.VISIBLE);
                    serverTypeCheck.setVisibility(View.VISIBLE);
                } else {
                    dividerPreview.setVisibility(View.GONE);
                    camPreview.setVisibility(View.GONE);
                    checkBtn.setVisibility(View.GONE);
                    controlEditText.setVisibility(View.GONE);
                    dividerSecurity.setVisibility(View.GONE);
                    isSecuredRTSP.setVisibility((View.GONE));
                    autoRestartServer.setVisibility((View.GONE));
                    validateSSL.setVisibility((View.GONE));
                    usernameText.setVisibility(View.GONE);
                    passwordText.setVisibility(View.GONE);
                    serverTypeCheck.setVisibility(View.GONE);
                    previewText.setText("");
                    controlEditText.setText("");
                    usernameText.setText("");
                    passwordText.setText("");
                    isSecuredRTSP.setChecked(false);
                    autoRestartServer.setChecked(false);
                    validateSSL.setChecked(false);
                }
                // Reruns the auto restart branch so the radios match the checkbox's current state.
                // Both paths leave that box unchecked here, so the radios end disabled.
                onClick(autoRestartServer);
                break;
            case R.id.checkCam:
                // The preview fetch needs a control URI; name and stream URI may still be empty,
                // because bind is called here without isValid.
                if (controlEditText.getText().toString().compareTo("") != 0) {
                    final Cam cam = new Cam();
                    FormCamValidator.bind(cam, nameEditText, uriEditText, controlEditText, previewText, usernameText,passwordText, isSecuredRTSP, autoRestartServer, validateSSL, H264Check, MJPEGCheck);

                    // Created up front with the text for code 999, so onError only swaps in the
                    // text for the real code before showing it.
                    final Toast toastNok = Toast.makeText(getApplicationContext(), Runner.errorCodeTranslate(999), Toast.LENGTH_SHORT);

                    final ProgressDialog pDialog = new ProgressDialog(this);
                    pDialog.setMessage("Waiting for preview loading...");
                    // Not cancelable, so the form is blocked until onComplete dismisses the
                    // dialog.
                    pDialog.setCancelable(false);
                    pDialog.show();

                    // A fresh random name per check, e.g. "preview-<uuid>.jpg" in the app's files
                    // directory; once it is fetched, the path goes into previewText so a later save
                    // stores this image with the Cam.
                    final File previewImage = new File(getApplicationContext().getFilesDir(), "preview-" + UUID.randomUUID().toString() + ".jpg");
                    Runner.execute(new GetImage(cam, previewImage), new EventCommand() {
                        @Override
                        public void onSuccess(String responseMessage) {
                            // Decodes the JPEG that GetImage wrote to previewImage and shows it in
                            // the preview view.
                            Bitmap image = BitmapFactory.decodeFile(previewImage.getAbsolutePath());
                            camPreview.setImageBitmap(image);
                            previewText.setText(previewImage.getAbsolutePath());
                            // Scrolls the form down to the save button's y offset, so the new
                            // preview and the save button come into view.
                            findViewById(R.id.scroll).scrollTo(0, (int) findViewById(R.id.save_cam).getY());
                        }

                        @Override
                        public void onError(int code) {
                            toastNok.setText(Runner.errorCodeTranslate(code));
                            toastNok.show();
                        }

                        @Override
                        public void onComplete() {
                            pDialog.dismiss();
                        }

                        @Override
                        public void onBeforeSend() {
                        }
                    });
                } else {
                    Toast toastNok = Toast.makeText(getApplicationContext(), "Can't Check cam without control URI", Toast.LENGTH_SHORT);
                    toastNok.show();
                }
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // Closes the connection opened in onCreate before the activity is torn down.
        dbManager.close();
        super.onDestroy();
    }
}
