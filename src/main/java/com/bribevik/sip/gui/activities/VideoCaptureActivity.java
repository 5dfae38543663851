/*
 * Places the video capture fragment in the content view and hands it every intent extra as its
 * arguments.
 */
package com.bribevik.sip.gui.activities;

import android.os.Bundle;

import unnamed.BaseActivity2;
import unnamed.VideoCaptureFragment;

/**
 * Records a video for a chat attachment through VideoCaptureFragment, which returns the file path
 * in the "video_path" extra with RESULT_OK, or RESULT_CANCELED.
 */
public class VideoCaptureActivity extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            VideoCaptureFragment fragment = new VideoCaptureFragment();
            fragment.setArguments(getIntent().getExtras());
            // Tagged with this activity's simple class name so the fragment can be found by that
            // tag. It is added only on first creation, because a recreated activity gets it back.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, getClass().getSimpleName()).commit();
        }
    }
}
