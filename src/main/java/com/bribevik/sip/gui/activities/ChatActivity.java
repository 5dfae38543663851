/*
 * Hosts the message fragment for one chat partner, whose jid is kept in destinationNumber and
 * saved across recreation. When no partner is set, the options menu shows a contact search bar in
 * the action bar. A suggestion, a contact returned by the chooser activity, or a valid jid left in
 * the field when it loses focus all lead through openChat to updateActionBar, which stores the
 * jid, sets the title and rebuilds the menu with call and mute items. Long-pressing a message
 * starts a contextual action bar for share, copy and delete, tracked by the two action mode flags.
 * A handler passes mute and contact image events back to the activity through a weak reference.
 */
package com.bribevik.sip.gui.activities;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.bribevik.sip.event.UpdateChat;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import net.vtr.softphone.R;

import unnamed.AccountManager2;
import unnamed.ActivityHelper;
import unnamed.AppComponent;
import unnamed.AppConfig;
import unnamed.AsyncTaskExecutor;
import unnamed.BaseActivity2;
import unnamed.ChatMessage;
import unnamed.ChatUtils;
import unnamed.ContactRecord;
import unnamed.ContactAddress;
import unnamed.ContactFilter2;
import unnamed.ContactPhone;
import unnamed.ContactStore;
import unnamed.ContactSuggestionAdapter;
import unnamed.ContextAction;
import unnamed.DeleteMessageTask;
import unnamed.Dialog2;
import unnamed.EventBus;
import unnamed.FileStorage;
import unnamed.FileUtils;
import unnamed.IconResources;
import unnamed.JidUtils;
import unnamed.Logger;
import unnamed.MessageDetailFragment;
import unnamed.MuteChatDialog;
import unnamed.MuteRangeDialog;
import unnamed.NotificationHelper;
import unnamed.NotificationKind;
import unnamed.Page;
import unnamed.RequestCode;
import unnamed.SimpleMessageDialog;
import unnamed.UiEvent;
import unnamed.UiUtils;
import unnamed.ValueChecks;

/**
 * Chat activity for one destination. When no destination is set, a contact search is shown in the action bar.
 */
public class ChatActivity extends BaseActivity2 implements MuteRangeDialog.Listener, TextWatcher, View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Group id of the overflow submenu that holds the mute item in onCreateOptionsMenu.
     */
    private static final int OVERFLOW_GROUP_ID = 111;
    /**
     * Given to MuteChatDialog, so its messages arrive in MessageHandler.handleMessage on this
     * activity.
     */
    private final Handler handler = new MessageHandler(this);
    /**
     * Fragment showing the messages of the current chat.
     */
    private MessageDetailFragment chatFragment = null;

    /**
     * Adapter with the entries for the EditText view when searching a contact for starting a chat.
     */
    ContactSuggestionAdapter contactAdapter = null;
    /**
     * Context action which shows options after clicking and holding a list item.
     */
    public ActionMode actionMode = null;
    /**
     * Message the contextual action bar works on; startMessageActionMode sets it before the mode
     * starts, because onCreateActionMode reads it to build the menu.
     */
    public ChatMessage selectedMessage = null;
    /**
     * Jid of the current chat partner.
     */
    public String destinationNumber = null;
    /**
     * Set true in onCreateActionMode once a message is selected and cleared in
     * onDestroyActionMode; startMessageActionMode checks it to decide whether a running mode must
     * be finished first.
     */
    public boolean actionModeActive = false;
    /**
     * True only while a running mode is finished to make room for a new one, so
     * onDestroyActionMode keeps the fragment's selection; onDestroyActionMode resets it.
     */
    public boolean actionModeRestarting = false;
    /**
     * Reference for the view to search a contact for a new chat.
     */
    public AutoCompleteTextView contactSearchView = null;

    /**
     * Adds the chat fragment, unless chatting over mobile data is not allowed.
     *
     * @param bundle the bundle.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // When chat over mobile data is not allowed, the activity closes before any fragment is
        // made, so chatFragment stays null and isChatFragmentReady returns false in any later
        // callback.
        if (!AppConfig.getInstance().isUseGsmDataChatOption()) {
            Toast.makeText(getApplicationContext(), R.string.network_message_gsm_data_unallowed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Extras may be missing; then destinationNumber stays null and the menu shows the contact
        // search instead of a chat title.
        Bundle extras = getIntent().getExtras();

        // On recreation the fragment manager restores the fragment itself, so a new one is only
        // created on the first start; otherwise the restored fragment is looked up by its tag and
        // the destination is taken from the saved state.
        if (bundle == null) {
            chatFragment = new MessageDetailFragment();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            if (extras != null) {
                destinationNumber = extras.getString("destination_number");
                // The fragment gets the same extras, so it reads the same destination as the
                // activity.
                chatFragment.setArguments(extras);
                // Any message notification for this partner is removed, keyed by the bare jid.
                NotificationHelper.cancelNotification(getApplicationContext(), JidUtils.getBareJid(destinationNumber), NotificationKind.message);
            }

            // The tag is the simple class name, the same key that findFragmentByTag uses on
            // recreation; both must change together.
            trans.add(android.R.id.content, this.chatFragment, getClass().getSimpleName())
                    .commit();
        } else {
            chatFragment = (MessageDetailFragment) getSupportFragmentManager().findFragmentByTag(getClass().getSimpleName());
            // Bundle.getString with a default returns the saved value if present and not null, and
            // the intent extra otherwise. A chat opened through the search has no extra, so only
            // the saved value brings its jid back.
            destinationNumber = bundle.getString("destination_number", extras != null ? extras.getString("destination_number") : null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current partner, including one chosen through the search after start, so
        // onCreate can restore it.
        outState.putString("destination_number", destinationNumber);
    }

    /**
     * Refreshes the action bar for the current chat.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Skipped when there is no added fragment, for example after the early finish in onCreate.
        if (isChatFragmentReady()) {
            updateActionBar(destinationNumber);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes are RequestCode ordinals, mapped back to the enum here.
        RequestCode requestCodeValue = RequestCode.fromOrdinal(requestCode);
        // True only if every entry in grantResults is granted, judged by ActivityHelper.
        boolean permissionGranted = ActivityHelper.allPermissionsGranted(grantResults);
        Logger.logInfo(this, "onRequestPermissionsResult: %s, permissionGranted: %b", requestCodeValue, permissionGranted);
        // Each branch shows a toast when granted. When denied and
        // shouldShowRequestPermissionRationale returns false, the system will usually not ask
        // again, so a dialog explains the permission instead.
        switch (requestCodeValue) {
            case ASK_STORAGE_PERMISSION: {
                if (permissionGranted) {
                    Toast.makeText(this, getString(R.string.toast_permission_storage_granted), Toast.LENGTH_LONG).show();
                    // After storage access is granted the FileStorage singleton is reset; the
                    // camera branch does the same.
                    FileStorage.getInstance().reset();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // getDialog may return null, so each dialog is shown only when one was built.
                    Dialog2 storagePermissionDialog = new SimpleMessageDialog(ChatActivity.this, getString(R.string.dialog_ask_storage_permission_text, "Example Dialer")).getDialog();
                    if (storagePermissionDialog != null) {
                        storagePermissionDialog.show();
                    }
                }
                break;
            }
            case ASK_CAMERA_PERMISSION: {
                if (permissionGranted) {
                    Toast.makeText(this, getString(R.string.toast_permission_camera_granted), Toast.LENGTH_LONG).show();
                    FileStorage.getInstance().reset();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    Dialog2 cameraPermissionDialog = new SimpleMessageDialog(ChatActivity.this, R.string.dialog_ask_camera_permission_text).getDialog();
                    if (cameraPermissionDialog != null) {
                        cameraPermissionDialog.show();
                    }
                }
                break;
            }
            case ASK_MICROPHONE_PERMISSION: {
                if (permissionGranted) {
                    Toast.makeText(this, getString(R.string.toast_permission_microphone_granted), Toast.LENGTH_LONG).show();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    Dialog2 microphonePermissionDialog = new SimpleMessageDialog(ChatActivity.this, R.string.dialog_ask_micro_permission_text).getDialog();
                    if (microphonePermissionDialog != null) {
                        microphonePermissionDialog.show();
                    }
                }
                break;
            }
            case ASK_LOCATION_PERMISSION: {
                if (permissionGranted) {
                    Toast.makeText(this, getString(R.string.toast_permission_location_granted), Toast.LENGTH_LONG).show();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Dialog2 locationPermissionDialog = new SimpleMessageDialog(ChatActivity.this, R.string.dialog_ask_location_permission_text).getDialog();
                    if (locationPermissionDialog != null) {
                        locationPermissionDialog.show();
                    }
                }
                break;
            }
        }
        // After any granted request, including codes without a case above, the fragment repeats
        // the click that needed the permission.
        if (permissionGranted && chatFragment != null) {
            chatFragment.performPendingClick();
        }
    }

    /**
     * Resets and fills the Actionbar with the necessary data (contact name or number).
     *
     * @param input a jid or number; it is converted to a full jid first.
     */
    public final void updateActionBar(final String input) {
        // Input is turned into a full jid; if that gives no text, the default title branch runs
        // and destinationNumber keeps its old value.
        String lJid = JidUtils.toFullJid(input);
        Logger.logDebug(this, "updateActionBar input: %s, jid: %s", input, lJid);

        if (isChatFragmentReady()) {
            if (ValueChecks.hasText(lJid)) {
                // Once a partner is set the search bar is no longer built, so the stale view
                // reference is dropped and getSearchText returns null.
                contactSearchView = null;

                destinationNumber = lJid;
                // now we are in chat activity, so tell the account manager through the current chat setter
                AccountManager2.getInstance().setCurrentChat(AccountManager2.NotificationType.CHAT, destinationNumber);

                // Title order: the contact's display name, then the formatted or raw number, then
                // the generic chat title when even that is empty.
                ContactRecord dbContact = ContactStore.getInstance().findContactBySipUri(destinationNumber);

                if (dbContact != null && ValueChecks.hasText(dbContact.getDisplayName())) {
                    Logger.logDebug(this, "Found Contact for ActionBar, display name: %s", dbContact.getDisplayName());
                    setTitle(dbContact.getDisplayName());
                } else {
                    String displayName;
                    if (AppConfig.getInstance().isEnableDisplayNameFormatting()) {
                        displayName = AppComponent.toDisplayNumber(destinationNumber);
                    } else {
                        displayName = destinationNumber;
                    }
                    Logger.logDebug(this, "No Contact found for ActionBar, display name: %s", displayName);
                    if (ValueChecks.hasText(displayName)) {
                        setTitle(displayName);
                    } else {
                        setTitle(getString(R.string.ab_title_chat));
                    }
                }

                // Presence subscription is requested for the new partner before the fragment
                // updates its presence subtitle.
                MessageDetailFragment.requestSubscriptionIfNeeded(destinationNumber);

                chatFragment.updatePresenceSubtitle();
            } else {
                Logger.logDebug(this, "Setting default Title in ActionBar!");
                // No valid jid: the fragment shows the default title and the menu is rebuilt.
                chatFragment.setTitleRes(R.string.ab_title_chat);
                invalidateOptionsMenu();
            }
            // Rebuilding the menu makes onCreateOptionsMenu choose between search bar and chat
            // items by the new destinationNumber.
            supportInvalidateOptionsMenu();
        }
    }

    private void setupContactSearch(final AutoCompleteTextView textView) {
        // Suggestions from this adapter fill the autocomplete list; a click maps the position back
        // to a ContactPhone.
        contactAdapter = new ContactSuggestionAdapter(this, null);
        textView.setAdapter(contactAdapter);
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                // The item at the clicked position is cast to ContactPhone and resolved to a jid
                // in openChatForContact.
                openChatForContact((ContactPhone) contactAdapter.getItem(position));
            }
        });
    }

    /**
     * Shows a contact search when no destination is set, otherwise the call and mute options.
     *
     * @param menu the chat menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final SubMenu overflowMenu;
        // The menu depends only on destinationNumber: empty gives the search bar, otherwise call
        // and mute items.
        if (ValueChecks.isEmptyText(getDestinationNumber())) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Inflate the view only when no destinationNumber is set
                RelativeLayout searchBarView = (RelativeLayout) inflater.inflate(R.layout.action_bar_search, null);
                ((ImageButton) searchBarView.findViewById(R.id.ibAddContact)).setImageResource(IconResources.getActionBarIcon("ab_add_person"));
                // Item ids are Page ordinals so onOptionsItemSelected can map them back with
                // Page.fromOrdinal.
                menu.add(Menu.NONE, Page.SEARCH_CONTACT.ordinal(), Menu.NONE, "Search contact")
                        .setActionView(searchBarView)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Kept for getSearchText and afterTextChanged; focus and keyboard are requested
                // every time the menu is rebuilt while no partner is set.
                contactSearchView = (AutoCompleteTextView) searchBarView.findViewById(R.id.acContacts);
                contactSearchView.requestFocus();
                UiUtils.showKeyboard(this, contactSearchView);
                // The activity listens to the add button, and to focus, text and clicks of the
                // field, routing them to onClick, onFocusChange and afterTextChanged.
                searchBarView.findViewById(R.id.ibAddContact).setOnClickListener(this);

                setupContactSearch(contactSearchView);
                contactSearchView.setOnFocusChangeListener(this);
                contactSearchView.addTextChangedListener(this);
                contactSearchView.setOnClickListener(this);
            }
        } else {
            // Only show Call button when the number is not filtered out
            if (ContactFilter2.getInstance().isLocalDomain(JidUtils.getDomain(getDestinationNumber()))) {
                // Call item shown only when ContactFilter2 treats the partner's domain as local.
                menu.add(Menu.NONE, Page.START_CALL.ordinal(), Menu.NONE, R.string.message_detail_call_number)
                        .setIcon(IconResources.getActionBarIcon("ab_call"))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (AppConfig.getInstance().isShowMuteChatOptions()) {
                // Submenu in OVERFLOW_GROUP_ID whose single item shows the current mute status
                // text; it is read again on each rebuild, for example after onTimeRangeSet.
                overflowMenu = menu.addSubMenu(OVERFLOW_GROUP_ID, Page.OVERFLOW_MENU.ordinal(), Menu.NONE, getString(R.string.settings_menu));

                overflowMenu.add(Menu.NONE, Page.CHAT_MUTE.ordinal(), Menu.NONE, ChatUtils.getMuteStatusText(this, getDestinationNumber()))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                MenuItem overflowMenuItem = overflowMenu.getItem();
                overflowMenuItem.setIcon(IconResources.getActionBarIcon("ab_menu"));
                overflowMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        return true;
    }

    /**
     * Callback which is called after an options menu item was selected.
     *
     * @param item the menu item that was selected.
     * @return true, the selection is always consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids are Page ordinals set in onCreateOptionsMenu; items not matched here, such as home,
        // go to ActivityHelper.
        switch (Page.fromOrdinal(item.getItemId())) {
            case START_CALL: {
                // A stored number for the partner gives both dial and display text; otherwise both
                // are derived from the jid, formatted if enabled.
                ContactPhone callNumber = ContactStore.getInstance().findNumberByAddress(getDestinationNumber());
                ContactRecord contact = ContactStore.getInstance().findContactBySipUri(getDestinationNumber());
                final Intent call = new Intent(this, CallScreenActivity.class);
                if (callNumber != null) {
                    call.putExtra("extra_number_outgoing_call", callNumber.getFormattedAddress());
                    call.putExtra("extra_display_number_outgoing_call", callNumber.getDisplayNumber());
                } else if (ValueChecks.hasText(getDestinationNumber())) {
                    call.putExtra("extra_number_outgoing_call", AppComponent.toCallNumber(getDestinationNumber()));
                    String destinationNumberToDisplay;
                    if (AppConfig.getInstance().isEnableDisplayNumberFormatting()) {
                        destinationNumberToDisplay = AppComponent.toDisplayNumber(getDestinationNumber());
                    } else {
                        destinationNumberToDisplay = getDestinationNumber();
                    }
                    call.putExtra("extra_display_number_outgoing_call", destinationNumberToDisplay);
                } else {
                    // No stored number and no destination: the item is consumed without starting a
                    // call.
                    return true;
                }
                if (contact != null) {
                    if (ValueChecks.hasText(contact.getDisplayName())) {
                        call.putExtra("extra_name_outgoing_call", contact.getDisplayName());
                    }
                    // The contact's sourceType is passed under this key when a contact exists.
                    call.putExtra("extra_name_contact_id", contact.sourceType);
                }
                startActivity(call);
                break;
            }
            case OVERFLOW_MENU: {
                // Opening the overflow closes the fragment's attachment menu so the two do not
                // overlap.
                if (isChatFragmentReady() && chatFragment.viewHolder.isAttachmentMenuOpen()) {
                    chatFragment.viewHolder.hideAttachmentMenu();
                }
                break;
            }
            case CHAT_MUTE: {
                // The dialog gets the handler; a MUTE_CHAT_PICK_RANGE message from it opens
                // MuteRangeDialog, whose choice returns through onTimeRangeSet.
                MuteChatDialog muteChatDialog = new MuteChatDialog(this, handler, getDestinationNumber(), false);
                Dialog2 dialog = muteChatDialog.getDialog();
                if (dialog != null) {
                    dialog.show();
                }
                break;
            }
            default: {
                ActivityHelper.handleOptionsItem(item, ChatActivity.this);
            }
        }
        return true;
    }

    public final void finishActionMode() {
        // Does nothing when no mode was started; otherwise finishing leads to onDestroyActionMode,
        // which resets the flags.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private String getDestinationNumber() {
        return destinationNumber;
    }

    public final String getSearchText() {
        // Null whenever the search bar is not shown, that is once a partner is set or before the
        // menu was built.
        if (contactSearchView != null) {
            return contactSearchView.getText().toString();
        } else {
            return null;
        }
    }

    private void openChatForContact(final ContactPhone contactNumber) {
        if (contactNumber != null) {
            // The ContactPhone is resolved by phoneId to its ContactAddress, whose jid opens the
            // chat; if either lookup fails nothing happens.
            final ContactAddress address = ContactStore.getInstance().findAddressById(contactNumber.phoneId);
            if (address != null) {
                openChat(address.jid);
            }
        }
    }

    /**
     * The parameter hides the field; updateActionBar stores the value. Empty input is ignored.
     */
    final void openChat(final String destinationNumber) {
        if (ValueChecks.hasText(destinationNumber)) {
            updateActionBar(destinationNumber);
            // The UpdateChat event is posted only after updateActionBar has set the new partner.
            EventBus.getInstance().post(new UpdateChat().from(this));
        }
    }

    /**
     * Closes open panels of the chat fragment first; only when none was open, the activity goes back.
     */
    @Override
    public void onBackPressed() {
        if (isChatFragmentReady()) {
            MessageDetailFragment fragment = this.chatFragment;
            boolean handled;
            // Emoji panel, attachment menu and audio panel are checked in that order and every
            // open one is closed in the same press. Example: emoji panel and attachment menu open
            // gives both closed and the activity stays.
            if (fragment.viewHolder.smileyContainer.getVisibility() == View.VISIBLE) {
                fragment.viewHolder.smileyContainer.setVisibility(View.GONE);
                // The emoji button goes back to its show-emoji icon.
                fragment.viewHolder.smileyButton.setImageDrawable(ContextCompat.getDrawable(fragment.activity, R.drawable.emoji_show_emoji));
                handled = true;
            } else {
                handled = false;
            }
            if (fragment.viewHolder.isAttachmentMenuOpen()) {
                fragment.viewHolder.hideAttachmentMenu();
                handled = true;
            }
            if (fragment.viewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                // The audio panel is hidden and reset, and its controller is stopped and dropped
                // so a later recording gets a new one.
                fragment.viewHolder.setAudioPanelVisible(false);
                fragment.viewHolder.resetAudioView();
                if (fragment.audioController != null) {
                    fragment.audioController.stop();
                    fragment.audioController.stop();
                }
                fragment.audioController = null;
                handled = true;
            }
            if (handled) {
                return;
            }
        }

        // Reached when the fragment is not ready or none of the panels was open.
        super.onBackPressed();
    }

    /**
     * This activity shows no progress indicator.
     */
    @Override
    public final void setProgressVisible(final boolean isVisible) {
        // nothing to do here
    }

    /**
     * Handles clicks on the contact search field and on the add contact button in the action bar.
     *
     * @param v view.
     */
    @Override
    public void onClick(View v) {
        // Both ids belong to the action bar search layout built in onCreateOptionsMenu.
        switch (v.getId()) {
            case R.id.acContacts:
                if (isChatFragmentReady() && chatFragment.viewHolder.isAttachmentMenuOpen()) {
                    chatFragment.viewHolder.hideAttachmentMenu();
                }
                break;
            case R.id.ibAddContact:
                if (isChatFragmentReady()) {
                    // The keyboard is hidden using the fragment's send button as the view it is
                    // tied to.
                    UiUtils.hideKeyboardFromView(getApplicationContext(), chatFragment.viewHolder.sendButton);

                    if (chatFragment.viewHolder.isAttachmentMenuOpen()) {
                        chatFragment.viewHolder.hideAttachmentMenu();
                    }

                    Intent contactIntent = new Intent(ChatActivity.this, ChooseXmppContactActivity.class);
                    // The chooser's result returns to onActivityResult under GET_XMPP_CONTACT.
                    startActivityForResult(contactIntent, RequestCode.GET_XMPP_CONTACT.ordinal());
                }
                break;
        }
    }

    /**
     * Part of TextWatcher; only afterTextChanged does work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {


    }

    /**
     * Part of TextWatcher; only afterTextChanged does work.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    /**
     * Hides the emoji panel when the contact search gets the focus. When it loses the focus with a valid jid
     * in it, the chat with that jid is opened.
     *
     * @param v        text edit view.
     * @param hasFocus true if EditText has focus, false otherwise.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.acContacts:
                // Gaining focus hides the emoji panel so it and the keyboard are not shown
                // together.
                if (isChatFragmentReady() && hasFocus) {
                    chatFragment.viewHolder.setSmileyPanelVisible(false);
                }
                if (ValueChecks.hasText(getSearchText())) {
                    // The typed text is turned into a jid; when the field loses focus with a
                    // result that has text, that chat opens, for example after typing a number and
                    // tapping elsewhere.
                    String lastValidJid = JidUtils.toFullJid(getSearchText());
                    if (!hasFocus) {
                        if (ValueChecks.hasText(lastValidJid)) {
                            openChat(lastValidJid);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks whether a fragment for chatting is active.
     *
     * @return true, if a chat fragment is open, false otherwise.
     */
    private boolean isChatFragmentReady() {
        // isAdded is false before the add transaction has run or after the fragment is removed;
        // each use of chatFragment in the activity goes through this check or a null check.
        return chatFragment != null && chatFragment.isAdded();
    }

    /**
     * Toggles edit text error display after text change.
     *
     * @param editable edit text.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (contactSearchView != null) {
            // Any error mark on the search field is cleared as soon as its text changes.
            contactSearchView.setError(null);
        }
    }

    /**
     * When a new range was set by the user (enabled mute chat), set the new label in the overflow menu.
     *
     * @param fromHour   the muting start hour.
     * @param fromMinute the muting start minute.
     * @param toHour     the muting end hour.
     * @param toMinute   the muting end minute.
     */
    @Override
    public final void onTimeRangeSet(final int fromHour, final int fromMinute, final int toHour, final int toMinute) {
        // Stores the daily mute range for the current partner; the rebuilt menu then reads the new
        // status through getMuteStatusText.
        ChatUtils.setDailyMute(getDestinationNumber(), fromHour, fromMinute, toHour, toMinute);
        // update menu item label
        supportInvalidateOptionsMenu();
    }


    /**
     * Starts the context action bar for an item.
     *
     * @param msg the message item.
     */
    private void startMessageActionMode(ChatMessage msg) {
        // When another message was long-pressed while a mode runs, the flag lets
        // onDestroyActionMode of the old mode leave the fragment's selection in place.
        if (actionModeActive) {
            actionModeRestarting = true;
            finishActionMode();
        }
        // Set before startActionMode because onCreateActionMode reads it at once.
        selectedMessage = msg;
        // startActionMode returns null when onCreateActionMode returns false, such as with no
        // selected message.
        actionMode = startActionMode(new MessageActionModeCallback());
    }

    /**
     * Called when the contact selection activity returns results.
     *
     * @param requestCode request code.
     * @param resultCode  result code.
     * @param data        intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only GET_XMPP_CONTACT is handled here; resultCode is not checked, so any returned
        // ContactAddress opens its chat.
        switch (RequestCode.fromOrdinal(requestCode)) {
            case GET_XMPP_CONTACT: {
                if (data != null) {
                    ContactAddress contact = data.getParcelableExtra("CONTACT_CHOOSE_RESULT");
                    if (contact != null) {
                        openChat(contact.jid);
                    }
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Contextual action bar for a selected message: share, copy to clipboard and delete.
     */
    public final class MessageActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            boolean result;

            // Without a selected message the callback returns false, which aborts the mode.
            if ((selectedMessage != null)) {
                actionModeActive = true;

                // Share appears only if external sharing is allowed and the message is either
                // plain text without attachment or has a ready attachment whose file exists; the
                // SHARE handler checks the same cases.
                if (AppConfig.getInstance().isAllowSharingExternally()
                        && ((ValueChecks.hasText(selectedMessage.body) && selectedMessage.attachment == null)
                        || (selectedMessage.attachment != null && selectedMessage.attachment.isReady() && FileUtils.exists(selectedMessage.attachment.path)))) {

                    menu.add(Menu.NONE, ContextAction.SHARE.ordinal(), Menu.NONE, getString(R.string.word_share))
                            .setIcon(IconResources.getActionModeIcon("ab_share"))
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }

                // Copy only for plain text messages without attachment.
                if (ValueChecks.hasText(selectedMessage.body) && (selectedMessage.attachment == null)) {
                    menu.add(Menu.NONE, ContextAction.COPY_TO_CLIPBOARD.ordinal(), Menu.NONE, getString(R.string.message_detail_clipboard))
                            .setIcon(IconResources.getActionModeIcon("ab_copy"))
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }

                // Delete is added for every selected message.
                menu.add(Menu.NONE, ContextAction.DELETE_MESSAGE.ordinal(), Menu.NONE, getString(R.string.message_detail_delete_message))
                        .setIcon(IconResources.getActionModeIcon("ab_discard"))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                result = true;
            } else {
                result = false;
            }
            // Because delete was added, the menu is non-empty whenever result is true.
            return menu.size() > 0 && result;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // The menu is not changed after it was created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // Item ids are ContextAction ordinals given in onCreateActionMode.
            switch (ContextAction.fromOrdinal(menuItem.getItemId())) {
                case COPY_TO_CLIPBOARD: {
                    if (selectedMessage != null && ValueChecks.hasText(selectedMessage.body)) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            // "text label" is the clip's description, not its content.
                            ClipData textCopy = ClipData.newPlainText("text label", selectedMessage.body);
                            clipboard.setPrimaryClip(textCopy);
                        }
                    }
                    break;
                }
                case SHARE: {
                    if (selectedMessage != null) {
                        if (selectedMessage.attachment != null && selectedMessage.attachment.isReady()
                                && FileUtils.exists(selectedMessage.attachment.path)) {

                            Intent share = new Intent(Intent.ACTION_SEND);
                            // The file goes out as a content URI from FileUtils with a read grant
                            // so the receiving app can open it, typed by the attachment's mime
                            // type.
                            share.putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(ChatActivity.this, selectedMessage.attachment.path));
                            share.setType(selectedMessage.attachment.mimeType);
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(share, getResources().getText(R.string.message_detail_share_file)));

                        } else if (ValueChecks.hasText(selectedMessage.body) && selectedMessage.attachment == null) {
                            // A text message is shared as plain text in the send intent.
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_TEXT, selectedMessage.body);
                            share.setType("text/plain");
                            startActivity(Intent.createChooser(share, getResources().getText(R.string.message_detail_share_text)));
                        }
                    }
                    break;
                }
                case DELETE_MESSAGE: {
                    if (isChatFragmentReady() && (selectedMessage != null)) {
                        // Deletion runs on the thread pool, away from the UI thread.
                        AsyncTaskExecutor.executeOnThreadPool(new DeleteMessageTask(selectedMessage), new Void[0]);
                    }
                    break;
                }
            }
            // Every clicked item ends the mode, which triggers onDestroyActionMode.
            actionMode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Unless a restart is in progress, the highlighted row is deselected and the adapter's
            // selectedPosition set to -1, meaning no selection.
            if (isChatFragmentReady() && (!actionModeRestarting)) {
                MessageDetailFragment fragment = chatFragment;
                if (fragment.selectedView != null) {
                    fragment.selectedView.setSelected(false);
                    fragment.selectedView = null;
                }
                fragment.adapter.selectedPosition = -1;
            }
            // Both flags are cleared whether or not the selection was kept.
            actionModeActive = false;
            actionModeRestarting = false;
        }
    }

    /**
     * Handles UI messages for this activity.
     */
    static final class MessageHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a closed activity alive; once it is gone,
         * messages are dropped.
         */
        final WeakReference<ChatActivity> activityRef;

        MessageHandler(final ChatActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(final Message msg) {
            ChatActivity activity = activityRef.get();

            if (msg != null && activity != null) {
                // msg.what carries a UiEvent ordinal.
                UiEvent event = UiEvent.fromOrdinal(msg.what);
                Logger.logVerbose(ChatActivity.class, "MESSAGE RECEIVED: %s", event);

                switch (event) {
                    case CONTACT_IMG_LOAD_OK: {
                        // msg.obj holds the contact image, which becomes the action bar icon with
                        // the home icon shown.
                        final Bitmap bitmap = (Bitmap) msg.obj;
                        if (bitmap != null && activity.getSupportActionBar() != null) {
                            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                            activity.getSupportActionBar().setIcon(new BitmapDrawable(activity.getResources(), bitmap));
                            activity.supportInvalidateOptionsMenu();
                        }
                        break;
                    }
                    case MUTE_CHAT_PICK_RANGE: {
                        Calendar now = Calendar.getInstance();
                        // The range picker starts at the current hour and minute; the activity is
                        // its listener and receives the range in onTimeRangeSet.
                        MuteRangeDialog muteRangeDialog = MuteRangeDialog.newInstance(activity, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
                        muteRangeDialog.show(activity.getFragmentManager(), MuteRangeDialog.class.getSimpleName());
                        break;
                    }
                }
            }
        }
    }
}
