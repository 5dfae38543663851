package com.bribevik.sip.gui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import unnamed.BaseActivity2;
import unnamed.ContactsFragment;
import unnamed.RecordingCallback;

/**
 * Activity to pick contacts from a list.
 */
public class ChooseContactActivity extends BaseActivity2 implements RecordingCallback {

    /**
     * Loads the contact chooser fragment and adds it to the layout.
     *
     * @param bundle bundle.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The fragment is added only on the first start; after recreation the fragment manager
        // restores it.
        if (bundle == null) {
            ContactsFragment contactsFragment = new ContactsFragment();
            // The extras of the calling intent are passed on unchanged as fragment arguments.
            contactsFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, contactsFragment).commit();
        }
    }

    /**
     * Handle the options menu item selections.
     *
     * @param item The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed,
     * true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // the home button closes the chooser
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void setProgressVisible(final boolean isVisible) {
        // nothing to do here for the moment
    }

    @Override
    public final void onSelectionCleared() {
        // nothing to do here for the moment
    }

    @Override
    public final void onItemSelected(final int progress) {
        // nothing to do here for the moment
    }

    @Override
    public final void onSelectionChanged(final int pos) {
        // nothing to do here for the moment
    }
}
