/*
 * Hosts one group chat screen around a message fragment that onCreate either creates with the
 * launching intent's extras or, on recreation, finds again by the tag set to this class's simple
 * name. The action bar gets an overflow submenu whose entries depend on configuration and on
 * whether the local user owns the room; picking one opens a dialog, starts the member chooser or
 * runs a background task. Long-pressing a message can open a contextual action mode through
 * ActionModeCallback, which shares selectedMessage and the two flags with this activity and clears
 * the fragment's selection when it closes. The handler is given to MuteChatDialog; when it
 * delivers MUTE_CHAT_PICK_RANGE a time-range picker opens, and the chosen range comes back through
 * onTimeRangeSet.
 */
package com.bribevik.sip.gui.activities;

import androidx.annotation.NonNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import net.vtr.softphone.R;

import org.jivesoftware.smackx.muc.MUCAffiliation;

import unnamed.ChatMessage2;
import unnamed.ContactRoomCache;
import unnamed.ContextAction;
import unnamed.Dialog2;
import unnamed.AccountManager2;
import unnamed.AppConfig;
import unnamed.AsyncTaskExecutor;
import unnamed.BaseActivity2;
import unnamed.ChatUtils;
import unnamed.DeleteMessageTask;
import unnamed.DeleteRoomTask;
import unnamed.FileStorage;
import unnamed.FileUtils;
import unnamed.GroupDetailsDialog;
import unnamed.IconResources;
import unnamed.InviteMembersTask;
import unnamed.JidUtils;
import unnamed.Logger;
import unnamed.MessageDetailFragment2;
import unnamed.MucRoom;
import unnamed.MuteChatDialog;
import unnamed.NotificationHelper;
import unnamed.NotificationKind;
import unnamed.Page;
import unnamed.RenameRoomDialog;
import unnamed.RequestCode;
import unnamed.SimpleMessageDialog;
import unnamed.UiEvent;
import unnamed.ValueChecks;
import unnamed.ActivityHelper;
import unnamed.MuteRangeDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class GroupChatActivity extends BaseActivity2 implements MuteRangeDialog.Listener {

    /**
     * Group id of the overflow submenu added in onCreateOptionsMenu.
     */
    public static final int MENU_GROUP_OVERFLOW = 111;

    /**
     * Stays null when onCreate refuses chat and returns early, and may exist without being
     * attached, so code that touches its views first checks hasChatFragment.
     */
    private MessageDetailFragment2 chatFragment = null;
    /**
     * Room id from the "extra_group_chat" extra. It is an empty string when the activity is
     * recreated without extras, and null when it is first created without extras.
     */
    private String groupChatId;

    /**
     * The open contextual action mode, kept so finishActionMode can close it from outside the
     * callback.
     */
    public ActionMode actionMode = null;
    /**
     * The message the action mode works on; set before the mode starts, because onCreateActionMode
     * reads it to build its menu.
     */
    public ChatMessage2 selectedMessage = null;
    /**
     * Set true in onCreateActionMode and false in onDestroyActionMode, so it tells whether a mode
     * is open right now.
     */
    public boolean actionModeActive = false;
    /**
     * When true, onDestroyActionMode leaves the fragment's selection alone; it is set only when a
     * new mode replaces an open one and is cleared again in onDestroyActionMode.
     */
    public boolean suppressDeselect = false;

    /**
     * Holds the activity only weakly, so messages still queued after the activity is gone cannot
     * keep it in memory.
     */
    public final Handler handler = new MessageHandler(this);

    @Override
    public final void onLoadingChanged(boolean loading) {

    }

    @Override
    public final void onTimeRangeSet(int startHour, int startMinute, int endHour, int endMinute) {
        // Stores the daily mute window for this room, then rebuilds the menu so the mute entry's
        // title, taken from the current mute status, shows the new state.
        ChatUtils.setDailyMute(groupChatId, startHour, startMinute, endHour, endMinute);
        supportInvalidateOptionsMenu();
    }

    /**
     * The submenu appears only when mute options or group chat are enabled. Example: mute on,
     * group chat off gives a submenu holding only the mute entry. Item ids are Page ordinals,
     * which onOptionsItemSelected turns back into Page values. AccountManager2.init() is called
     * before the group chat check reads its state.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean showMuteOptions = AppConfig.getInstance().isShowMuteChatOptions();
        AccountManager2.init();
        boolean groupChatEnabled = AccountManager2.isGroupChatEnabled();
        if (showMuteOptions || groupChatEnabled) {
            SubMenu overflowMenu = menu.addSubMenu(MENU_GROUP_OVERFLOW, Page.OVERFLOW_MENU.ordinal(), 0, getString(R.string.settings_menu));
            if (groupChatEnabled) {
                MenuItem inviteItem = overflowMenu.add(0, Page.GROUP_INVITE.ordinal(), 0, R.string.group_chat_invite);
                inviteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                MucRoom room = ContactRoomCache.getInstance().getEntry(groupChatId);
                // Renaming is offered only to the room owner; a room missing from the cache or
                // without a known self entry gets no rename item.
                if (room != null && room.getSelf() != null && room.getSelf().affiliation == MUCAffiliation.owner) {
                    MenuItem renameItem = overflowMenu.add(0, Page.GROUP_CHANGE_DESCRIPTION.ordinal(), 0, R.string.change_room_name);
                    renameItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                }
            }
            if (showMuteOptions) {
                // The title is the current mute status text, so it goes stale until the menu is
                // invalidated again, as onTimeRangeSet does.
                MenuItem muteItem = overflowMenu.add(0, Page.CHAT_MUTE.ordinal(), 0, ChatUtils.getMuteStatusText(this, groupChatId));
                muteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            }
            if (groupChatEnabled) {
                overflowMenu.add(0, Page.GROUP_INFO.ordinal(), 0, R.string.ab_group_details).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                overflowMenu.add(0, Page.GROUP_LEAVE.ordinal(), 0, R.string.ab_leave_group_chat).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            }
            // The submenu's own item is the visible overflow button, shown always, while the
            // entries inside stay in the submenu.
            MenuItem overflowItem = overflowMenu.getItem();
            // The submenu's own item carries the menu icon and is the only one shown as a
            // permanent action bar button.
            overflowItem.setIcon(IconResources.getActionBarIcon("ab_menu"));
            overflowItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is turned back into the Page whose ordinal was used when the item was added;
        // pages with no case here do nothing, and the event still counts as handled.
        Page page = Page.fromOrdinal(item.getItemId());
        Dialog2 dialog = null;
        switch (page) {
            case GROUP_CHANGE_DESCRIPTION:
				RenameRoomDialog renameDialog = new RenameRoomDialog(GroupChatActivity.this, groupChatId);
				// The dialog's dialog is taken only while the activity is still alive; otherwise
				// dialog stays null and nothing is shown.
				if (!renameDialog.isActivityGone()) dialog = renameDialog.dialog;
				if (dialog != null) dialog.show();
				break;

            case GROUP_INFO:
				GroupDetailsDialog detailsDialog = new GroupDetailsDialog(GroupChatActivity.this, groupChatId);
				if (!detailsDialog.isActivityGone()) dialog = detailsDialog.dialog;
				if (dialog != null) dialog.show();
				break;

            case GROUP_INVITE:
                Intent intent = new Intent(GroupChatActivity.this, ChooseGroupChatMembersActivity.class);
                intent.putExtra("extra_group_chat", groupChatId);
                intent.putExtra("extra_from_group_chat", true);
                // The chosen members come back in onActivityResult under the same request code.
                startActivityForResult(intent, RequestCode.GET_GROUP_CHAT_MEMBERS.ordinal());
                break;

            case CHAT_MUTE:
                MuteChatDialog muteDialog = new MuteChatDialog(GroupChatActivity.this, handler, groupChatId, true);
                dialog = muteDialog.getDialog();
                if (dialog != null) dialog.show();
                break;

            case GROUP_LEAVE:
                // Leaving the room runs DeleteRoomTask on the thread pool so the UI thread is not
                // blocked.
                AsyncTaskExecutor.executeOnThreadPool(new DeleteRoomTask(GroupChatActivity.this, groupChatId, true), new Void[0]);
                break;

            case BACK_BUTTON:
                finish();
                break;
        }
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Chat is refused outright when the configuration disallows chat over mobile data.
        boolean chatAllowed = AppConfig.getInstance().isUseGsmDataChatOption();
        // Returning before any fragment work leaves chatFragment null and groupChatId unset for
        // this instance.
        if (!chatAllowed) {
            Toast.makeText(getApplicationContext(), R.string.network_message_gsm_data_unallowed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        // On recreation the fragment manager restores the fragment itself; the id is read from the
        // intent again and the restored fragment is looked up by its tag.
        if (savedInstanceState != null) {
            // The intent's extras survive recreation, so the id is read from them again instead of
            // from the saved state.
            groupChatId = extras != null ? extras.getString("extra_group_chat", "") : "";
            chatFragment = (MessageDetailFragment2) getSupportFragmentManager().findFragmentByTag(getClass().getSimpleName());
        }
        if (savedInstanceState == null) {
            chatFragment = new MessageDetailFragment2();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (extras != null) {
                groupChatId = extras.getString("extra_group_chat", "");
                chatFragment.setArguments(extras);

                // Remove pending grouped notifications if existing for this group
                NotificationHelper.cancelNotification(getApplicationContext(), JidUtils.getBareJid(groupChatId), NotificationKind.groupchat);
            }
            // The tag must equal the name used with findFragmentByTag above, or the restored
            // fragment would not be found after recreation.
            transaction.add(android.R.id.content, chatFragment, getClass().getSimpleName()).commit();
        }
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Each visible panel is closed in turn, and back leaves the screen only when none was open.
     * Example: emoji and attachment panels both open means one press closes both and the chat
     * stays.
     */
    public void onBackPressed() {
        if (hasChatFragment()) {
            // Close open input panels before leaving the chat
            MessageDetailFragment2 chatFragment = this.chatFragment;
            boolean handled;
            if (chatFragment.views.smileyContainer.getVisibility() == View.VISIBLE) {
                chatFragment.views.smileyContainer.setVisibility(View.GONE);
                chatFragment.views.smileyButton.setImageDrawable(ContextCompat.getDrawable(chatFragment.appContext, R.drawable.emoji_show_emoji));
                handled = true;
            } else {
                handled = false;
            }
            if (chatFragment.views.isAttachmentMenuVisible()) {
                chatFragment.views.hideAttachmentMenu();
                handled = true;
            }
            if (chatFragment.views.audioContainer.getVisibility() == View.VISIBLE) {
                chatFragment.views.setAudioPanelVisible(false);
                chatFragment.views.resetAudioUi();
                // A running recording is stopped and its file deleted before the reference is dropped.
                // Otherwise the microphone would stay held.
                if (chatFragment.audioPlayer != null) {
                    chatFragment.audioPlayer.stop();
                    chatFragment.audioPlayer.deleteRecording();
                }
                // The reference is cleared even when nothing was recording, so the next audio use
                // starts without one.
                chatFragment.audioPlayer = null;
                handled = true;
            }
            if (handled) {
                return;
            }
        }
        super.onBackPressed();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is read as a RequestCode ordinal; codes with no case here go to the
        // base class.
        RequestCode code = RequestCode.fromOrdinal(requestCode);
        Logger.logVerbose(this, "onActivityResult received RequestCode: %s", new Object[]{code});
        switch (code) {
            case GET_GROUP_CHAT_MEMBERS:
                // Invites are sent only when the returned member list is non-empty.
                if (resultCode == RESULT_OK && data != null) {
                    // Returns silently when the chooser was cancelled or sent no data.
                    ArrayList members = data.getParcelableArrayListExtra("extra_members_to_invite");
                    if (ValueChecks.hasListItems(members)) {
                        // Invites are sent in the background for this room; an empty or missing
                        // list sends nothing.
                        AsyncTaskExecutor.executeOnThreadPool(new InviteMembersTask(null, members, groupChatId), new Void[0]);
                    }
                    return;
                }
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A granted permission is confirmed with a toast. After a denial, the explanation dialog
     * appears only when Android reports no rationale should be shown, which happens when the user
     * has blocked further requests, so the dialog points them to settings themselves.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RequestCode code = RequestCode.fromOrdinal(requestCode);
        boolean permissionGranted = ActivityHelper.allPermissionsGranted(grantResults);
        Logger.logInfo(this, "onRequestPermissionsResult: %s, permissionGranted: %b", new Object[]{code, Boolean.valueOf(permissionGranted)});
        switch (code) {
            case ASK_STORAGE_PERMISSION:
                if (permissionGranted) {
                    Toast.makeText(this, getString(R.string.toast_permission_storage_granted), Toast.LENGTH_LONG).show();
                    // Storage access changed, so the file storage is reset to pick up the new
                    // state.
                    FileStorage.getInstance().reset();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    SimpleMessageDialog rationaleDialog = new SimpleMessageDialog(this, getString(R.string.dialog_ask_storage_permission_text, new Object[]{"Acme Dialer"}));
                    Dialog2 dialog = rationaleDialog.getDialog();
                    if (dialog != null) {
                        dialog.show();
                    }
                }
                break;

            case ASK_MICROPHONE_PERMISSION:
                if (permissionGranted) {
                    Toast.makeText(this, getString(R.string.toast_permission_microphone_granted), Toast.LENGTH_LONG).show();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.RECORD_AUDIO")) {
                    SimpleMessageDialog rationaleDialog = new SimpleMessageDialog(this, R.string.dialog_ask_micro_permission_text);
                    Dialog2 dialog = rationaleDialog.getDialog();
                    if (dialog != null) {
                        dialog.show();
                    }
                }
                break;

            case ASK_CAMERA_PERMISSION:
                if (permissionGranted) {
                    Toast.makeText(this, getString(R.string.toast_permission_camera_granted), Toast.LENGTH_LONG).show();
                    FileStorage.getInstance().reset();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
                    SimpleMessageDialog rationaleDialog = new SimpleMessageDialog(this, R.string.dialog_ask_camera_permission_text);
                    Dialog2 dialog = rationaleDialog.getDialog();
                    if (dialog != null) {
                        dialog.show();
                    }
                }
                break;

            case ASK_LOCATION_PERMISSION:
                if (permissionGranted) {
                    Toast.makeText(this, getString(R.string.toast_permission_location_granted), Toast.LENGTH_LONG).show();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
                    SimpleMessageDialog rationaleDialog = new SimpleMessageDialog(this, R.string.dialog_ask_location_permission_text);
                    Dialog2 dialog = rationaleDialog.getDialog();
                    if (dialog != null) {
                        dialog.show();
                    }
                }
                break;
        }

        // After any grant, whatever the request code, the fragment repeats the click that asked
        // for permission, so the user's action goes on without a second tap.
        if (permissionGranted && chatFragment != null) {
            chatFragment.performPendingClick();
        }
    }

    /**
     * True only when the fragment exists and is attached, which the code that reads its views,
     * selection and adapter relies on.
     */
    private boolean hasChatFragment() {
        return chatFragment != null && chatFragment.isAdded();
    }

    /**
     * Replacing an open mode would normally clear the selection in onDestroyActionMode, so
     * suppressDeselect keeps the new selection visible. selectedMessage must be set before
     * startActionMode, because onCreateActionMode reads it at once.
     */
    private void startMessageActionMode(ChatMessage2 message) {
        // An earlier action mode may still be open; close it without clearing the selection
        if (actionModeActive) {
            suppressDeselect = true;
            finishActionMode();
        }
        selectedMessage = message;
        actionMode = startActionMode(new ActionModeCallback());
    }

    /**
     * Ending the mode calls onDestroyActionMode, which resets the flags.
     */
    public final void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Builds and handles the contextual menu for selectedMessage; item ids are ContextAction
     * ordinals, read back in onActionItemClicked.
     */
    public final class ActionModeCallback implements ActionMode.Callback {

        public ActionModeCallback() {

        }

        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (selectedMessage != null) {
                actionModeActive = true;

                if (AppConfig.getInstance().isAllowSharingExternally()) {
                    // Sharing is offered for a text-only message, or for a media attachment whose
                    // file still exists on the device.
                    if ((ValueChecks.hasText(selectedMessage.body) && selectedMessage.attachment == null) || (selectedMessage.attachment != null && selectedMessage.attachment.isMedia() && FileUtils.exists(selectedMessage.attachment.path))) {
                        MenuItem shareItem = menu.add(0, ContextAction.SHARE.ordinal(), 0, getString(R.string.word_share));
                        shareItem.setIcon(IconResources.getActionModeIcon("ab_share"));
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }
                // Copying is offered only for text without an attachment.
                if (ValueChecks.hasText(selectedMessage.body) && selectedMessage.attachment == null) {
                    MenuItem copyItem = menu.add(0, ContextAction.COPY_TO_CLIPBOARD.ordinal(), 0, getString(R.string.message_detail_clipboard));
                    copyItem.setIcon(IconResources.getActionModeIcon("ab_copy"));
                    copyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                MenuItem deleteItem = menu.add(0, ContextAction.DELETE_MESSAGE.ordinal(), 0, getString(R.string.message_detail_delete_message));
                deleteItem.setIcon(IconResources.getActionModeIcon("ab_discard"));
                deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // The delete item is always added, so the mode opens whenever a message is
                // selected; with no message it does not open.
                return menu.size() > 0;
            } else {
                return false;
            }
        }

        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed after creation.
            return false;
        }

        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            ContextAction action = ContextAction.fromOrdinal(item.getItemId());
            switch (action) {
                case SHARE:
                    if (selectedMessage != null) {
                        // A media file that exists is shared as a stream; otherwise only a
                        // text-only message is shared as plain text. Any other message shares
                        // nothing.
                        if (selectedMessage.attachment != null && selectedMessage.attachment.isMedia() && FileUtils.exists(selectedMessage.attachment.path)) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            Uri uri = FileUtils.getUri(GroupChatActivity.this, selectedMessage.attachment.path);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.setType(selectedMessage.attachment.mimeType);
                            // The receiving app may read the file URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(intent, getResources().getText(R.string.message_detail_share_file)));
                        } else if (ValueChecks.hasText(selectedMessage.body) && selectedMessage.attachment == null) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, selectedMessage.body);
                            intent.setType("text/plain");
                            startActivity(Intent.createChooser(intent, getResources().getText(R.string.message_detail_share_text)));
                        }
                    }
                    break;
                case DELETE_MESSAGE:
                    if (hasChatFragment() && selectedMessage != null) {
                        // Deletion runs in the background and only while the fragment is attached.
                        AsyncTaskExecutor.executeOnThreadPool(new DeleteMessageTask(selectedMessage), new Void[0]);
                    }
                    break;
                case COPY_TO_CLIPBOARD:
                    if (selectedMessage != null && ValueChecks.hasText(selectedMessage.body)) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("text label", selectedMessage.body);
                        // getSystemService may return null, so the clip is set only when a
                        // clipboard exists.
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                    break;
            }
            // Every click ends the mode, which runs onDestroyActionMode and clears the selection.
            mode.finish();
            return true;
        }

        public final void onDestroyActionMode(ActionMode mode) {
            // Skipped when a new mode is replacing this one, so the newly selected view stays
            // highlighted.
            if (hasChatFragment() && !suppressDeselect) {
                // Deselect a previously selected item
                MessageDetailFragment2 chatFragment = GroupChatActivity.this.chatFragment;
                if (chatFragment.selectedView != null) {
                    chatFragment.selectedView.setSelected(false);
                    chatFragment.selectedView = null;
                }
                // -1 tells the adapter that no row is selected.
                chatFragment.adapter.selectedPosition = -1;
            }
            actionModeActive = false;
            suppressDeselect = false;
        }

    }
    /**
     * Runs UI events on the thread it was created on, which for a field of this activity is the UI
     * thread.
     */
    final static class MessageHandler extends Handler {

        final WeakReference<GroupChatActivity> activityRef;

        MessageHandler(GroupChatActivity activity) {

            activityRef = new WeakReference<>(activity);
        }

        public final void handleMessage(Message message) {
            GroupChatActivity activity = activityRef.get();
            // Messages arriving after the activity was collected are dropped.
            if (message != null && activity != null) {
                // message.what is read as a UiEvent ordinal; events other than
                // MUTE_CHAT_PICK_RANGE are only logged.
                UiEvent event = UiEvent.fromOrdinal(message.what);
                Logger.logVerbose(GroupChatActivity.class, "MESSAGE RECEIVED: %s", new Object[]{event});
                switch (event) {
                case MUTE_CHAT_PICK_RANGE:
                    Calendar calendar = Calendar.getInstance();
                    // The range picker opens preset to the current hour and minute.
                    MuteRangeDialog dialog = MuteRangeDialog.newInstance(activity, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    dialog.show(activity.getFragmentManager(), MuteRangeDialog.class.getSimpleName());
                    break;
                }
            }
        }
    }
}
