/*
 * Shows the multi-player layout in an activity that requests landscape orientation before its
 * layout is set.
 */
package io.ext.medinvention.dafangcam.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import io.ext.medinvention.dafangcam.R;

public class MultiPlayerActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiplayer);
    }
}
