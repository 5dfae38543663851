/*
 * Lists public multi-user chat rooms from ContactRoomCache, filters them by the search text and
 * joins a room picked from the list or typed in. On resume an empty cache shows a loading dialog
 * and starts a query whose XmppQueryPublicRoomsEvent either fills the list or shows an error.
 * Joining first runs CheckRoomExistsTask, whose result reaches RoomJoinHandler; when the room
 * exists, JoinRoomTask runs and XmppResultJoinMucEvent opens GroupChatActivity. progressDialog
 * holds the one loading dialog that the handler and event methods dismiss.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.bribevik.sip.gui.activities.GroupChatActivity;
import com.bribevik.xmpp.events.XmppQueryPublicRoomsEvent;
import com.bribevik.xmpp.events.XmppResultJoinMucEvent;

import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

import org.jivesoftware.smackx.muc.HostedRoom;

/**
 * UI Layer for listing and joining public {@link HostedRoom}s
 *
 */
public final class PublicRoomsFragment extends ToolbarFragment implements TextWatcher, View.OnClickListener {

    /**
     * The no-argument Handler binds to the looper of the thread constructing the fragment, where
     * room-check results are handled.
     */
    private final RoomJoinHandler joinHandler   = new RoomJoinHandler(this);
    public        EditText        searchField;
    public        PublicRoomsAdapter roomAdapter;
    private Activity    activity;
    /**
     * Only the latest dialog is kept; showMessageDialog overwrites the reference, so callers
     * dismiss the old one first.
     */
    private Dialog2     progressDialog;

    // region Lifecycle
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached at creation; the adapter, dialogs, toasts and the chat intent all use it.
        activity = getActivity();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_discover_public_rooms, container, false);

        setupToolbar(rootView);
        final ActionBar ab = getActionBar();
        if (ab != null) {
            setSubtitleRes(R.string.ab_discover_public_rooms_title);
            ab.setDisplayHomeAsUpEnabled(true);
            ActivityHelper.setupActionBarBack((BaseActivity2) getActivity());
        }

        this.searchField = (EditText) rootView.findViewById(R.id.etFilterRooms);
        this.searchField.addTextChangedListener(this);

        UiUtils.setClickListeners(this, (Button) rootView.findViewById(R.id.btnJoinRoom));

        this.roomAdapter = new PublicRoomsAdapter(activity);
        setListAdapter(this.roomAdapter);

        return rootView;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A null or empty cache triggers a query; otherwise the cached rooms are shown without
        // asking the server again.
        if (ValueChecks.isEmptyList(ContactRoomCache.getInstance().rooms)) {
            showMessageDialog(R.string.word_loading);
            AsyncTaskExecutor.executeOnThreadPool(new QueryPublicRoomsTask());
        } else {
            this.roomAdapter.setRooms(ContactRoomCache.getInstance().rooms);
            this.roomAdapter.notifyDataSetChanged();
        }
    }

    // endregion

    @Override
    public final void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final HostedRoom room = this.roomAdapter.getRoom(position);

        // Rows without a jid are ignored; the room's existence is checked before joining.
        if (room != null && ValueChecks.hasText(room.getJid())) {
            AsyncTaskExecutor.executeOnThreadPool(new CheckRoomExistsTask(this.joinHandler, room.getJid().toString()));
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // nothing to do
    }

    @Override
    public void afterTextChanged(Editable s) {
        PublicRoomsAdapter adapter = this.roomAdapter;
        ContactRoomCache roomCache = ContactRoomCache.getInstance();
        // Empty text shows the whole cached list; any other text builds a new list. Example: "dev"
        // matches "Developers" by name prefix and "Android dev chat" by word.
        List<HostedRoom> rooms = ValueChecks.isEmptyText(s.toString()) ? roomCache.rooms : new ArrayList<>();
        if (!ValueChecks.isEmptyText(s.toString())) {
            String keyword = s.toString();
            // a room matches if its name or one of its words starts with the keyword
            for (HostedRoom room : roomCache.rooms) {
                if (room != null) {
                    // The name-prefix branch also needs a jid, while the word branch checks only
                    // the name.
                    if (ValueChecks.hasText(room.getJid()) && room.getName() != null && room.getName().toLowerCase().startsWith(keyword.toLowerCase())) {
                        rooms.add(room);
                    } else if (ValueChecks.hasText(room.getName())) {
                        String[] roomNameParts = room.getName().toLowerCase().split(" ");
                        for (String part : roomNameParts) {
                            if (part.startsWith(keyword.toLowerCase())) {
                                rooms.add(room);
                                break;
                            }
                        }
                    }
                }
            }
        }
        adapter.setRooms(rooms);
        this.roomAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // nothing to do
    }

    public void onEventMainThread(final XmppQueryPublicRoomsEvent event) {
        // The loading dialog is dismissed whether or not the query succeeded.
        this.dismissProgressDialog();
        if (event.enabled) {
            this.roomAdapter.setRooms(ContactRoomCache.getInstance().rooms);
            this.roomAdapter.notifyDataSetChanged();
        } else {
            final Dialog2 dialog = new ErrorDialog(this.activity).getDialog();
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.btnJoinRoom) {
            if (ValueChecks.hasText(this.searchField.getText())) {
                // The typed name is expanded to a full room jid before the existence check.
                AsyncTaskExecutor.executeOnThreadPool(new CheckRoomExistsTask(this.joinHandler, toFullRoomJid(this.searchField.getText().toString())));
            } else {
                this.searchField.setError("Please enter the group name");
            }
        }
    }
    private void showMessageDialog(int messageId) {
        progressDialog = new MessageDialog(activity, messageId).getDialog();
        if(progressDialog != null) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * @return true if the activity exists and is neither finishing nor destroyed
     */
    private boolean isActivityAlive() {
        // Guards startActivity in the join result, which may arrive after the screen has closed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * If the given jid is valid, this will return the jid in the form of {jid}@{muc.server}
     *
     * @return the full room jid
     */
    private static String toFullRoomJid(String jid) {
        if (!ValueChecks.hasText(jid)) {
            return null;
        }
        String roomJid = jid;

        // Example: "support" becomes "support@" plus the configured MUC server, while "room@host"
        // is kept unchanged.
        if(!AppComponent.hasDomain(jid)) {
            roomJid = jid + "@" + AppConfig.getInstance().getMucServer();
        }

        return roomJid;
    }

    public void onEventMainThread(final XmppResultJoinMucEvent event) {
        if (event != null) {
            if (event.joined) {
                // The chat opens only with a room jid and a live activity; the dialog is dismissed
                // either way.
                if (ValueChecks.hasText(event.roomJid) && isActivityAlive()) {
                    final Intent groupChat = new Intent(activity, GroupChatActivity.class);
                    groupChat.putExtra("extra_group_chat", event.roomJid);
                    activity.startActivity(groupChat);
                }
                this.dismissProgressDialog();
            } else {
                this.dismissProgressDialog();
                Toast.makeText(this.activity, R.string.join_room_dialog_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handler class used in this {@link PublicRoomsFragment} for {@link CheckRoomExistsTask} result processing.
     *
     */
    static final class RoomJoinHandler extends Handler {

        /**
         * Holds a strong reference to the fragment for dialogs and the toast context.
         */
        final PublicRoomsFragment owner;

        RoomJoinHandler(final PublicRoomsFragment owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg != null && this.owner != null) {
                // msg.what carries a UiEvent ordinal; other events fall through the switch
                // unhandled.
                final UiEvent message = UiEvent.fromOrdinal(msg.what);
                Logger.logVerbose(this.owner, "HANDLER MESSAGE RECEIVED: %s", message);
                switch (message) {
                    case MUC_EXISTS:
                        // The check dialog is dismissed before the join dialog replaces it in
                        // progressDialog.
                        this.owner.dismissProgressDialog();

                        this.owner.showMessageDialog(R.string.join_room_dialog_loading);
                        final String jid = (String) msg.obj;
                        AsyncTaskExecutor.executeOnThreadPool(new JoinRoomTask(jid, false));
                        break;
                    case MUC_NOT_EXISTS:
                        this.owner.dismissProgressDialog();
                        Toast.makeText(this.owner.activity, R.string.join_room_dialog_error, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }
}
