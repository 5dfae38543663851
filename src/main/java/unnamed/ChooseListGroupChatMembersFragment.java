/*
 * Shows every contact with addresses as a checkable list for picking group chat invitees, leaving
 * out contacts already in the joined room named by the arguments. Row taps toggle the adapter's
 * own selectedMembers map, keyed by list position.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

import net.vtr.softphone.R;

public final class ChooseListGroupChatMembersFragment extends ToolbarFragment {

	private Activity activity;
	public SelectableContactsAdapter memberAdapter;
	public String groupChatId = null;
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = requireActivity();
	}
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.activity_choose_list_group_chat_members, container, false);
		this.setupToolbar(rootView);
		final ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			this.setSubtitleRes(R.string.settings_invite_contacts);
			actionBar.setDisplayHomeAsUpEnabled(true);
			ActivityHelper.setupActionBarBack((AppCompatActivity)this.getActivity());
		}
		(this.memberAdapter = new SelectableContactsAdapter(this.activity)).mode = SelectableContactsAdapter.AdapterMode.MODE_CHECKED;
		this.setListAdapter(this.memberAdapter);
		// The vCard display setting is passed through to decide which contacts are loaded.
		final ArrayList<ContactRecord> contacts = ContactStore.getInstance().getContactsWithAddresses(AppConfig.getInstance().isShowXmppVcards());
		final Bundle bundle = this.getArguments();
		// Without a chat id in the arguments no filtering happens and all loaded contacts are
		// shown.
		if (bundle != null && ValueChecks.hasText(bundle.getString("extra_group_chat"))) {
			this.groupChatId = bundle.getString("extra_group_chat");
			if (ValueChecks.hasText(this.groupChatId) && ContactRoomCache.getInstance().containsEntry(this.groupChatId) && ContactRoomCache.getInstance().getEntry(this.groupChatId).muc.isJoined()) {
				final ArrayList<String> members = ContactRoomCache.getInstance().getEntry(this.groupChatId).getMemberIds();
				// Loops over a copy so that removing from contacts inside the loop does not throw
				// ConcurrentModificationException.
				for (final ContactRecord contactData : new ArrayList<>(contacts)) {
					for (final ContactAddress address : contactData.jids) {
						if (members.contains(address.jid)) {
							// One address already in the room is enough to drop the whole contact;
							// break stops before the same contact is removed twice.
							contacts.remove(contactData);
							break;
						}
					}
				}
			}
		}
		this.memberAdapter.setMembersFromGroups(contacts);
		this.memberAdapter.notifyDataSetChanged();
		return rootView;
	}
	
	@Override
	public final void onListItemClick(@NonNull final ListView listView, @NonNull final View v, final int position, final long id) {
        if (this.memberAdapter != null) {
            // The first tap on a row stores its member under that position and checks the box; a
            // second tap removes it and unchecks.
            if (this.memberAdapter.selectedMembers.get(position) != null) {
                this.memberAdapter.selectedMembers.remove(position);
                ((CheckBox)v.findViewById(R.id.cbDelete)).setChecked(false);
            }
            else {
                this.memberAdapter.selectedMembers.put(position, this.memberAdapter.getMember(position));
                ((CheckBox)v.findViewById(R.id.cbDelete)).setChecked(true);
            }
        }
	}

}
