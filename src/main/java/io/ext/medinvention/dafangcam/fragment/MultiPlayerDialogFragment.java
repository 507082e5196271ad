/*
 * Lets the user pick up to four stored cameras and starts MultiPlayerActivity with their ids.
 * onCreateDialog reads every row through DataSourceManager into labels of the form "#<id> <name>",
 * placed after a placeholder at index 0, and shares one adapter between four spinners. The
 * previous choice is restored from shared preferences by matching label text. Pressing the
 * positive button saves the current labels, pulls each id out of its label with extractId, and
 * passes the ids as the string extras cam0 to cam3.
 */
package io.ext.medinvention.dafangcam.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import io.ext.medinvention.dafangcam.R;
import io.ext.medinvention.dafangcam.activity.MultiPlayerActivity;
import io.ext.medinvention.dafangcam.data.Cam;
import io.ext.medinvention.dafangcam.data.DataSourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayerDialogFragment extends DialogFragment {

    /**
     * Name of the preferences file that holds the last chosen labels, under the keys cam0 to cam3.
     */
    private static String SELECTED_CAM = "SELECTED_CAM";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_multi, null);

        final DataSourceManager dataSource = new DataSourceManager(getActivity());
        // The database stays open only while the labels are built, and it is closed before the
        // dialog appears.
        dataSource.open();

        final List<String> camNames = new ArrayList<>();
        Cursor cursor = dataSource.fetch();
        camNames.add(" --- Select Cam ---");
        // fetch() has already placed the cursor on the first row, so each pass parses first and
        // advances afterwards. An empty table gives zero passes, which leaves only the
        // placeholder.
        for (int i=0; i<cursor.getCount(); i++) {
            Cam cam = DataSourceManager.parse(cursor);
            // Example: a cam with id 3 named Garage becomes "#3 Garage", and extractId later
            // returns "3" from that label.
            camNames.add("#" + cam.getId() + " " + cam.getName());
            cursor.moveToNext();
        }
        cursor.close();
        dataSource.close();

        // One adapter backs all four spinners, so each spinner offers the same list and the same
        // cam can be chosen in more than one slot.
        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, camNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerArrayAdapter.notifyDataSetChanged();

        final Spinner cam0Spinner = (Spinner) view.findViewById(R.id.cam0_selector);
        cam0Spinner.setAdapter(spinnerArrayAdapter);
        final Spinner cam1Spinner = (Spinner) view.findViewById(R.id.cam1_selector);
        cam1Spinner.setAdapter(spinnerArrayAdapter);
        final Spinner cam2Spinner = (Spinner) view.findViewById(R.id.cam2_selector);
        cam2Spinner.setAdapter(spinnerArrayAdapter);
        final Spinner cam3Spinner = (Spinner) view.findViewById(R.id.cam3_selector);
        cam3Spinner.setAdapter(spinnerArrayAdapter);

        // Read and show preference for last use
        SharedPreferences settingsPref = getActivity().getApplicationContext().getSharedPreferences(SELECTED_CAM, Context.MODE_PRIVATE);
        String entryValue = settingsPref.getString("cam0", null);
        // A saved label is restored only if the same text exists now. After a cam is renamed or
        // deleted its old label no longer matches, and the spinner stays on the placeholder at
        // index 0.
        if (null != entryValue && camNames.contains(entryValue)) {
            cam0Spinner.setSelection(camNames.indexOf(entryValue));
        }
        entryValue = settingsPref.getString("cam1", null);
        if (null != entryValue && camNames.contains(entryValue)) {
            cam1Spinner.setSelection(camNames.indexOf(entryValue));
        }
        entryValue = settingsPref.getString("cam2", null);
        if (null != entryValue && camNames.contains(entryValue)) {
            cam2Spinner.setSelection(camNames.indexOf(entryValue));
        }
        entryValue = settingsPref.getString("cam3", null);
        if (null != entryValue && camNames.contains(entryValue)) {
            cam3Spinner.setSelection(camNames.indexOf(entryValue));
        }

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Play Selected Cam", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                final Context context = getActivity().getApplicationContext();
                Intent intent = new Intent(context, MultiPlayerActivity.class);

                // Extract ids from text
                String cam0Id = extractId(cam0Spinner.getSelectedItem().toString());
                String cam1Id = extractId(cam1Spinner.getSelectedItem().toString());
                String cam2Id = extractId(cam2Spinner.getSelectedItem().toString());
                String cam3Id = extractId(cam3Spinner.getSelectedItem().toString());


                // Save selection choice
                SharedPreferences settingsPref = getActivity().getApplicationContext().getSharedPreferences(SELECTED_CAM, Context.MODE_PRIVATE);
                SharedPreferences.Editor settingsEditor;
                settingsEditor = settingsPref.edit();
                settingsEditor.putString("cam0", cam0Spinner.getSelectedItem().toString());
                settingsEditor.putString("cam1", cam1Spinner.getSelectedItem().toString());
                settingsEditor.putString("cam2", cam2Spinner.getSelectedItem().toString());
                settingsEditor.putString("cam3", cam3Spinner.getSelectedItem().toString());
                settingsEditor.apply();

                // At least one cam has to be selected
                if (cam0Id == null && cam1Id == null && cam2Id == null && cam3Id == null) {
                    return;
                }

                // A slot left on the placeholder gets a null extra.
                intent.putExtra("cam0", cam0Id);
                intent.putExtra("cam1", cam1Id);
                intent.putExtra("cam2", cam2Id);
                intent.putExtra("cam3", cam3Id);
                startActivity(intent);
            }
        });

        return builder.setView(view).create();
    }

    private String extractId(String name) {
        // Reads the digits that directly follow a leading '#'. The placeholder has no leading '#'
        // and yields null. The pattern is anchored at the start, so a '#' inside a cam name is
        // never matched.
        Pattern p = Pattern.compile("^#([0-9]+)");
        Matcher m = p.matcher(name);
        if (!m.find()) {
            return null;
        } else {
            return m.group(1);
        }
    }

}
