/*
 * Shows one chat image attachment full screen and, when the caller asks for it, offers confirm and
 * cancel buttons that end the activity with RESULT_OK or RESULT_CANCELED. onCreate reads the
 * attachment and the send flag from the intent. Both onCreate and onConfigurationChanged inflate
 * the layout, wire the buttons and load the image, so a rotation rebuilds the views from the
 * stored fields.
 */
package com.bribevik.sip.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.vtr.softphone.R;

import unnamed.BaseActivity2;
import unnamed.ChatAttachment;
import unnamed.ImageLoader;
import unnamed.ValueChecks;

public class ImageGalleryActivity extends BaseActivity2 implements View.OnClickListener {

    /**
     * From "extra_image_send", false by default; only when true are the confirm and cancel
     * controls shown and wired.
     */
    private boolean showSendControls = false;

    private ChatAttachment attachment;
    private ImageLoader imageLoader;
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);
        imageLoader = ImageLoader.getInstance();
        Intent intent = getIntent();
        boolean shouldFinish = false;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            attachment = extras.getParcelable("extra_image_attachment");
            // The send flag is read before setupButtons runs, because setupButtons depends on it.
            showSendControls = intent.getBooleanExtra("extra_image_send", false);
            if (attachment != null) {
                setupButtons();
                loadAttachmentImage();
			} else shouldFinish = true;
		} else shouldFinish = true;
        // Without an intent or attachment there is nothing to show, so the screen closes at once.
        if (shouldFinish) {
            this.finish();
        }
    }

    /**
     * The new layout drops the old views, so the buttons and image are set up again from the
     * fields kept since onCreate.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.setContentView(R.layout.activity_gallery);
        this.setupButtons();
        this.loadAttachmentImage();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnOk:
                this.setResult(Activity.RESULT_OK);
                this.finish();
                break;
            case R.id.btnNOk:
                this.setResult(Activity.RESULT_CANCELED);
                this.finish();
                break;
        }
    }

    private void setupButtons() {
        ImageButton okButton = findViewById(R.id.btnOk);
        ImageButton cancelButton = findViewById(R.id.btnNOk);
        LinearLayout controlLayout = findViewById(R.id.btnControl);
        // When false, the control layout keeps the visibility set in the layout file and the
        // buttons get no listener.
        if (showSendControls) {
            controlLayout.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        }
    }

    private void loadAttachmentImage() {
        if (attachment != null) {
            String path = attachment.path;
            // An attachment without a path shows no image, and the screen stays open.
            if (ValueChecks.hasText(path)) {
                imageView = findViewById(R.id.ivImageView);
                if (imageLoader != null) {
                    imageLoader.displayFile(path, imageView);
                }
            }
        }
    }

    @Override
    public final void onLoadingChanged(boolean loading) {

    }
}
