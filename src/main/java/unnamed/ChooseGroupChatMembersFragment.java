/*
 * Lets the user build a list of contacts to invite into a group chat, either by picking
 * autocomplete suggestions or by returning from a separate list picker; both paths append to
 * memberAdapter. onCreate must run first: it reads the chat id and the from-group-chat flag from
 * the arguments and, when the room is joined, fills preselectedIds, which onCreateView then hands
 * to the suggestion adapter. Row taps toggle entries in selectedMembers by list position and start
 * the host activity's action mode. returnMembers uses fromGroupChat to choose between returning
 * the list as a result and opening the group chat screen with it.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.bribevik.sip.gui.activities.ChooseGroupChatMembersActivity;
import com.bribevik.sip.gui.activities.ChooseListGroupChatMembersActivity;
import com.bribevik.sip.gui.activities.GroupChatActivity;

import java.util.ArrayList;

import net.vtr.softphone.R;

public final class ChooseGroupChatMembersFragment extends ToolbarFragment implements View.OnClickListener {

	/**
	 * Host activity, captured in onCreate and used as the context for adapters, intents and
	 * results.
	 */
	public Activity activity;
	private AutoCompleteTextView contactsInput;
	public SelectableContactsAdapter memberAdapter;
	private ContactSuggestionAdapter suggestionAdapter;
	/**
	 * Member ids of the joined room, filled in onCreate before the suggestion adapter receives the
	 * list.
	 */
	private final ArrayList<String> preselectedIds;
	/**
	 * Rows the user has checked, keyed by their list position rather than by contact.
	 */
	public final SparseArray<ContactPhone> selectedMembers;
	/**
	 * Stays null when the fragment has no arguments or the key is absent.
	 */
	public String groupChatId;
	/**
	 * Picks the path in returnMembers and gates the preselection in onCreate.
	 */
	public boolean fromGroupChat;

	public ChooseGroupChatMembersFragment() {
		this.preselectedIds = new ArrayList<>();
		this.selectedMembers = new SparseArray<>();
		this.groupChatId = null;
		this.fromGroupChat = false;
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = requireActivity();
		final Bundle bundle = this.getArguments();
		if (bundle != null) {
			this.groupChatId = bundle.getString("extra_group_chat");
			this.fromGroupChat = bundle.getBoolean("extra_from_group_chat", false);
			// The && chain short-circuits, so getEntry is reached only after containsEntry found
			// the room; unless all four conditions hold, preselectedIds stays empty.
			if (ValueChecks.hasText(this.groupChatId) && this.fromGroupChat && ContactRoomCache.getInstance().containsEntry(this.groupChatId) && ContactRoomCache.getInstance().getEntry(this.groupChatId).muc.isJoined()) {
				this.preselectedIds.addAll(ContactRoomCache.getInstance().getEntry(this.groupChatId).getMemberIds());
			}
		}
	}
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.activity_choose_group_chat_members, container, false);
		// The toolbar has to be set up before getActionBar can return it.
		this.setupToolbar(rootView);
		final ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			this.setSubtitleRes(R.string.settings_invite_contacts);
			actionBar.setDisplayHomeAsUpEnabled(true);
			ActivityHelper.setupActionBarBack((AppCompatActivity)this.getActivity());
		}
		this.contactsInput = (AutoCompleteTextView)rootView.findViewById(R.id.acContacts);
		rootView.findViewById(R.id.ibAddContact).setOnClickListener(this);
		this.contactsInput.requestFocus();
		// The input takes focus and opens the keyboard at once, so typing starts a search without
		// a tap.
		UiUtils.showKeyboard(this.activity, this.contactsInput);
		// memberAdapter only exists from here on, which is why the click and result handlers check
		// it for null.
		this.memberAdapter = new SelectableContactsAdapter(this.activity);
		this.setListAdapter(this.memberAdapter);
		this.setupContactSearch(this.contactsInput);
		return rootView;
	}
	
	@Override
	public final void onClick(final View v) {
		if (v.getId() == R.id.ibAddContact) {
			final Intent intent = new Intent(this.activity, ChooseListGroupChatMembersActivity.class);
			intent.putExtra("extra_group_chat", this.groupChatId);
			// The request code is the enum's ordinal, and onActivityResult compares against the
			// same ordinal to recognise the reply.
			this.startActivityForResult(intent, RequestCode.GET_GROUP_CHAT_MEMBERS.ordinal());
		}
	}
	
	private void setupContactSearch(final AutoCompleteTextView input) {
		this.suggestionAdapter = new ContactSuggestionAdapter(this.activity, this.preselectedIds);
		input.setAdapter(this.suggestionAdapter);
		input.setOnItemClickListener((parent, view, position, id) -> onSuggestionSelected(parent, view, position, id));
	}
	
	private void onSuggestionSelected(final AdapterView adapterView, final View view, final int pos, final long id) {
		// The item is read before clear(), since after clearing the position no longer points at
		// it.
		final ContactPhone item = this.suggestionAdapter.getItem(pos);
		this.suggestionAdapter.clear();
		this.suggestionAdapter.notifyDataSetChanged();
		// Emptying the field lets the next name be typed from scratch.
		this.contactsInput.setText((CharSequence)"");
		this.memberAdapter.addMember(item);
		this.memberAdapter.notifyDataSetChanged();
	}
	
	@Override
	public final void onListItemClick(@NonNull final ListView listView, @NonNull final View v, final int position, final long id) {
        if (this.memberAdapter != null) {
            // The host must be ChooseGroupChatMembersActivity, otherwise this cast throws
            // ClassCastException.
            final ChooseGroupChatMembersActivity activity = (ChooseGroupChatMembersActivity) this.activity;
            if (!activity.isActionModeActive) {
                activity.startActionMode(activity.new ActionModeCallback());
            }
            // Toggle: tapping row 2 once stores its member under key 2 and checks the box; a
            // second tap removes key 2 and unchecks it.
            if (this.selectedMembers.get(position) != null) {
                this.selectedMembers.remove(position);
                ((CheckBox)v.findViewById(R.id.cbDelete)).setChecked(false);
            }
            else {
                this.selectedMembers.put(position, this.memberAdapter.getMember(position));
                ((CheckBox)v.findViewById(R.id.cbDelete)).setChecked(true);
            }
        }
	}
	
	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Accepts only the reply to the picker started in onClick, with RESULT_OK and a non-null
		// intent; a cancelled picker changes nothing.
		if (requestCode == RequestCode.GET_GROUP_CHAT_MEMBERS.ordinal() && resultCode == Activity.RESULT_OK && intent != null) {
			final ArrayList<ContactPhone> members = intent.<ContactPhone>getParcelableArrayListExtra("extra_members_to_invite");
			if (this.memberAdapter != null && ValueChecks.hasListItems(members)) {
				// All returned members are appended, then the list is redrawn once.
				for (final ContactPhone member : members) {
					this.memberAdapter.addMember(member);
				}
				this.memberAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void returnMembers() {
		final ArrayList<ContactPhone> members = this.memberAdapter.members;
		// When opened from a group chat, an empty list leaves the screen open with no result set;
		// otherwise the members go back to the caller and the activity finishes.
		if (this.fromGroupChat) {
			if (ValueChecks.hasListItems(members)) {
				final Intent intent = new Intent();
				intent.putParcelableArrayListExtra("extra_members_to_invite", (ArrayList)members);
				this.activity.setResult(Activity.RESULT_OK, intent);
				this.activity.finish();
			}
		}
		else {
			// Opened from elsewhere, the group chat screen is started with the chat id (possibly
			// null) and the member list, even if that list is empty.
			final Intent intent = new Intent(this.activity, GroupChatActivity.class);
			intent.putExtra("extra_group_chat", this.groupChatId);
			intent.putParcelableArrayListExtra("extra_members_to_invite", (ArrayList)members);
			this.startActivity(intent);
			this.activity.finish();
		}
	}
	
	private void resetActionBar() {
		// Repeats the onCreate check and, when it passes, appends the room's member ids to
		// preselectedIds again; an ArrayList keeps any repeats.
		if (ValueChecks.hasText(this.groupChatId) && this.fromGroupChat && ContactRoomCache.getInstance().containsEntry(this.groupChatId) && ContactRoomCache.getInstance().getEntry(this.groupChatId).muc.isJoined()) {
			this.preselectedIds.addAll(ContactRoomCache.getInstance().getEntry(this.groupChatId).getMemberIds());
		}
	}
    
}
