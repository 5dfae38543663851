/*
 * Starts web provisioning by reading the launching intent's data URI and logging it. The URI,
 * default account settings and the base class's message handler are then given to a new web
 * controller.
 */
package com.bribevik.sip.gui.wizard;

import android.net.Uri;
import android.os.Bundle;

import unnamed.DefaultAccountSettings;
import unnamed.DefaultProvisioningWebController;
import unnamed.Logger;
import unnamed.ProvisioningBaseActivity;

public class WebProvisioningActivity extends ProvisioningBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null when the intent carries no data.
        Uri setupUri = null;
        if (getIntent() != null && getIntent().getData() != null) {
            setupUri = getIntent().getData();
            Logger.logInfo(this, "URI: %s", setupUri);
        }

        webController = new DefaultProvisioningWebController(this, messageHandler, new DefaultAccountSettings(), setupUri);
    }
}
