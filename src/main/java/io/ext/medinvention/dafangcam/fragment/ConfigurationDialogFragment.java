/*
 * Shows a dialog of switches and buttons that changes camera settings and triggers camera actions,
 * passing every change back to the host activity. onAttach copies ten boolean flags from the host
 * activity's launching intent into fields, then casts the activity to ConfigurationDialogListener.
 * onCreateDialog, which the fragment lifecycle runs afterwards, sets each switch from those fields
 * and only then attaches the listeners. Each switch maps to one change callback that carries the
 * new state, and each of the four action buttons maps to one click callback and closes the dialog.
 * The fragment itself acts on nothing; the host does the work in its callbacks.
 */
package io.ext.medinvention.dafangcam.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import io.ext.medinvention.dafangcam.R;

public class ConfigurationDialogFragment extends DialogFragment {
    /**
     * Callbacks the host activity must implement: ten receive the new state of a switch and four
     * report a button press. They are called from the widget listeners set up in onCreateDialog.
     */
    public interface ConfigurationDialogListener {
        public void onAutoNightVisionDetectionChange(boolean newValue);
        public void onMotionTrackingChange(boolean newValue);
        public void onIRLedChange(boolean newValue);
        public void onIRCutChange(boolean newValue);
        public void onBlueLedChange(boolean newValue);
        public void onYellowChange(boolean newValue);
        public void onSoundChange(boolean newValue);
        public void onRebootClick();
        public void onCalibrateClick();
        public void onAudioTestClick();
        public void onMotionDetectionChange(boolean newValue);
        public void onShutdownClick();
        public void onMQTTControlChange(boolean newValue);
        public void onMQTTStatusChange(boolean newValue);
    }

    /**
     * The host activity, set in onAttach; every listener in onCreateDialog calls through it.
     */
    ConfigurationDialogListener mListener;
    // Default values
    boolean autoNightVisionDetection = false,
            motionTracking = false,
            irLed = false,
            irCut = false,
            blueLed = false,
            yellowLed = false,
            sound = false,
            motionDetection = false,
            mqttStatus = false,
            mqttControl = false;

    /**
     * Runs before onCreateDialog, which reads these fields. The extra keys equal the field names,
     * so the host's intent must use exactly these keys. A missing extra leaves its flag false, and
     * the matching switch starts off.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ConfigurationDialogListener so we can send events to the host
            autoNightVisionDetection =
                    activity.getIntent().getBooleanExtra("autoNightVisionDetection", false);
            motionTracking =
                    activity.getIntent().getBooleanExtra("motionTracking", false);
            irLed =
                    activity.getIntent().getBooleanExtra("irLed", false);
            irCut =
                    activity.getIntent().getBooleanExtra("irCut", false);
            blueLed =
                    activity.getIntent().getBooleanExtra("blueLed", false);
            yellowLed =
                    activity.getIntent().getBooleanExtra("yellowLed", false);
            sound =
                    activity.getIntent().getBooleanExtra("sound", false);
            motionDetection =
                    activity.getIntent().getBooleanExtra("motionDetection", false);
            mqttStatus =
                    activity.getIntent().getBooleanExtra("mqttStatus", false);
            mqttControl =
                    activity.getIntent().getBooleanExtra("mqttControl", false);

            // This cast is what throws when the host does not implement the interface; the catch
            // rethrows it with the activity named in the message.
            mListener = (ConfigurationDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ConfigurationDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The parent is null because the AlertDialog supplies the container once setView is
        // called.
        View view = inflater.inflate(R.layout.dialog_control, null);

        // initial state from the host activity's intent
        final Switch autoNightVisitionSwitch = (Switch) view.findViewById(R.id.autoNightVisitionSwitch);
        final Switch motionSwitch = (Switch) view.findViewById(R.id.motionSwitch);
        final Switch irLedSwitch = (Switch) view.findViewById(R.id.irLedSwitch);
        final Switch irCutSwitch = (Switch) view.findViewById(R.id.irCutSwitch);
        final Switch blueLedSwitch = (Switch) view.findViewById(R.id.blueLedSwitch);
        final Switch yellowLedSwitch = (Switch) view.findViewById(R.id.yellowLedSwitch);
        final Switch soundSwitch = (Switch) view.findViewById(R.id.soundSwitch);
        // The states are set before any listener is attached, so these starting values are not
        // sent back to the host as change callbacks.
        autoNightVisitionSwitch.setChecked(autoNightVisionDetection);
        motionSwitch.setChecked(motionTracking);
        irLedSwitch.setChecked(irLed);
        irCutSwitch.setChecked(irCut);
        blueLedSwitch.setChecked(blueLed);
        yellowLedSwitch.setChecked(yellowLed);
        soundSwitch.setChecked(sound);

        // These three switches follow the same set-then-listen order as the seven above.
        final Switch motionDetectionSwitch = (Switch) view.findViewById(R.id.motionDetectionSwitch);
        final Switch mqttStatusSwitch = (Switch) view.findViewById(R.id.mqttStatusSwitch);
        final Switch mqttControlSwitch = (Switch) view.findViewById(R.id.mqttControlSwitch);
        motionDetectionSwitch.setChecked(motionDetection);
        mqttStatusSwitch.setChecked(mqttStatus);
        mqttControlSwitch.setChecked(mqttControl);

        // The buttons take no state from the intent; each one only triggers a one-time action.
        Button calibrateBtn = (Button) view.findViewById(R.id.calibrateBtn);
        Button rebootBtn = (Button) view.findViewById(R.id.rebootBtn);
        Button audioTestBtn = (Button) view.findViewById(R.id.audioTestBtn);
        Button shutdownBtn = (Button) view.findViewById(R.id.shutdownBtn);

        // From here on, each change of a switch's checked state, whether by the user or by code,
        // forwards the new state to the matching callback.
        autoNightVisitionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mListener.onAutoNightVisionDetectionChange(isChecked);
            }
        });

        motionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mListener.onMotionTrackingChange(isChecked);
            }
        });

        irLedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mListener.onIRLedChange(isChecked);
            }
        });

        irCutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mListener.onIRCutChange(isChecked);
            }
        });

        blueLedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mListener.onBlueLedChange(isChecked);
            }
        });

        yellowLedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mListener.onYellowChange(isChecked);
            }
        });

        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mListener.onSoundChange(isChecked);
            }
        });

        motionDetectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mListener.onMotionDetectionChange(isChecked);
            }
        });

        mqttControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mListener.onMQTTControlChange(isChecked);
            }
        });

        mqttStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mListener.onMQTTStatusChange(isChecked);
            }
        });

        // Calibrate, audio test and shutdown call the host first and cancel the dialog afterwards.
        calibrateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCalibrateClick();
                // getDialog() returns the dialog that this method builds and returns, so cancel
                // closes this one.
                ConfigurationDialogFragment.this.getDialog().cancel();
            }
        });

        rebootBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reboot cancels the dialog before it notifies the host, the reverse of the other
                // three buttons, so the dialog is already cancelled when onRebootClick runs.
                ConfigurationDialogFragment.this.getDialog().cancel();
                mListener.onRebootClick();
            }
        });

        audioTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAudioTestClick();
                ConfigurationDialogFragment.this.getDialog().cancel();
            }
        });

        shutdownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShutdownClick();
                ConfigurationDialogFragment.this.getDialog().cancel();
            }
        });

        // The only dialog button is Finished, and it just cancels the dialog, since every change
        // was already sent when its switch moved.
        builder.setView(view)
                // Add action buttons
                .setPositiveButton("Finished", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ConfigurationDialogFragment.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }



}
