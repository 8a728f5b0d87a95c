/*
 * Hosts the CameraX scanning fragment. The fragment reads its input from this activity's intent
 * and returns its result through the activity, so this class only supplies the container.
 */
package com.hn.df.decode;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.hn.df.decode.fragment.CameraxBasicFragment;

/**
 * Hosts the CameraX scanner. The fragment reads "lic_code" from this activity's intent and
 * answers through it (setResult with "result"/"bitmap", then finish), so the caller gets the same
 * result as from CaptureActivity.
 */
public class CameraxActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camerax);
        // After a configuration change the fragment manager restores the fragment it already
        // holds, so adding one only when there is no saved state keeps a second scanner out of the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, CameraxBasicFragment.newInstance())
                    .commit();
        }
    }
}
