/*
 * Shows the contact list in a ListView backed by ContactsAdapter, in browse mode or in one of
 * three picking modes chosen by fragment arguments. onActivityCreated reads the mode flags, sets
 * up or hides the toolbar, and creates the adapter. onResume either starts a background SIP
 * contact load when ContactStore is empty or posts a contacts update through EventBroadcaster, and
 * onEventMainThread(UpdateContacts) rebuilds the adapter's list for the current mode. Presence and
 * connection status events change availability on the adapter. Scroll position is saved in onPause
 * and restored in onResume through ListPositionStore's CONTACT slot.
 */
package unnamed;

import androidx.appcompat.app.ActionBar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.UpdateContacts;
import com.bribevik.xmpp.events.XmppStatusEvent;
import com.bribevik.xmpp.events.XmppUpdatePresenceEvent;

import java.util.ArrayList;

import net.vtr.softphone.R;

public final class ContactsFragment extends ToolbarFragment {

    /**
     * Key under which the picked jid or phone number is put into the result Intent handed back to
     * the host activity.
     */
    public static final String CONTACT_CHOOSE_RESULT_KEY = "CONTACT_CHOOSE_RESULT";

    /**
     * Mode flags are filled from arguments in onActivityCreated; when all three stay false the
     * fragment runs in browse mode with its toolbar hidden.
     */
    private boolean chooseXmppContact = false;
    private boolean chooseContact = false;
    private boolean shareContact = false;

    /**
     * Set in onActivityCreated, so it is null before then; onResume and onPause check for null
     * before using it.
     */
    private ListView listView;
    /**
     * Used in onResume only as a non-null check; positions themselves are read and written through
     * ListPositionStore's static methods.
     */
    private ListPositionStore listState;
    /**
     * Created in onActivityCreated; the event handlers and refreshList do nothing while it is
     * still null.
     */
    private ContactsAdapter contactsAdapter;
    private View rootView;
    private Activity activity;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listState = ListPositionStore.SingletonHolder.instance;
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.activity_contacts, container, false);
        // Kept so onActivityCreated can find the toolbar inside this layout.
        return rootView;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list view exists only once the view hierarchy is built, so it is fetched here rather
        // than in onCreate.
        listView = getListView();
        activity = getActivity();

        // Missing arguments, or a missing key, leave the matching flag false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            chooseXmppContact = bundle.getBoolean("extra_choose_xmpp__contact", false);
            chooseContact = bundle.getBoolean("extra_choose_contact", false);
            shareContact = bundle.getBoolean("extra_share_contact", false);
        }

        // Any picking mode shows the toolbar with up navigation; browse mode removes it from
        // layout with GONE.
        if (chooseContact || chooseXmppContact || shareContact) {
            setupToolbar(rootView);

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // Calls run in the order share, choose, xmpp, so if several flags are set the last
                // matching call sets the subtitle.
                if (shareContact) {
                    setSubtitleRes(R.string.settings_share_contact);
                }
                if (chooseContact) {
                    setSubtitleRes(R.string.settings_choose_contact);
                }
                if (chooseXmppContact) {
                    setSubtitleRes(R.string.settings_choose_xmpp_contact);
                }

                actionBar.setDisplayHomeAsUpEnabled(true);
                // The host activity must be a BaseActivity2, or this cast throws
                // ClassCastException.
                ActivityHelper.setupActionBarBack((BaseActivity2) getActivity());
            }
        } else {
            rootView.findViewById(R.id.toolbar).setVisibility(View.GONE);
        }

        // A new adapter is made each time the activity is created; it starts empty until an update
        // fills it.
        contactsAdapter = new ContactsAdapter(activity);
        setListAdapter(contactsAdapter);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Called for its side effect only; the result is dropped and the static isEmpty check
        // reads the store.
        ContactStore.getInstance();
        if (ContactStore.isEmpty()) {
            // Empty store: SIP contacts are loaded on a thread pool; the empty Void array is there
            // because the task takes no parameters.
            AsyncTaskExecutor.executeOnThreadPool(new LoadSipContactsTask(), new Void[0]);
        } else {
            // Store already has data: an update is posted instead of reloading.
            EventBroadcaster.postContactsUpdate(this);
        }

        if (listState != null && listView != null) {
            int position = ListPositionStore.getPosition(ListPositionStore.TabType.CONTACT);
            // A saved position is restored only while it is below the adapter's count; for example
            // a saved position 40 with 25 rows is skipped, and so is position 0 while the adapter
            // is still empty.
            if (position < contactsAdapter.getCount()) {
                listView.setSelectionFromTop(position,
                        ListPositionStore.getOffset(ListPositionStore.TabType.CONTACT));
            }
        }
    }

    public final void onEventMainThread(final XmppUpdatePresenceEvent event) {
        // Events with no jid text or no presence are ignored.
        if (contactsAdapter != null && ValueChecks.hasText(event.jid) && event.presence != null) {

            // An unavailable presence is dropped while PresenceManager still reports another
            // available resource for the same jid, so one resource going offline does not show the
            // contact as offline.
            if (PresenceManager.getInstance() != null && !event.presence.isAvailable() &&
                PresenceManager.getInstance().hasAvailableResource(event.jid)) {
                return;
            }

            contactsAdapter.onPresenceUpdated(event);
            contactsAdapter.notifyDataSetChanged();
        }
    }

    public final void onEventMainThread(final XmppStatusEvent event) {
        if (event == null || contactsAdapter == null) {
            return;
        }

        // Only DISCONNECT_OR_ERROR changes the list; every other status is ignored.
        switch (event.status) {
            case DISCONNECT_OR_ERROR:
                // With the connection lost, every contact in the adapter is shown as unavailable.
                contactsAdapter.markAllUnavailable();
                contactsAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the adapter's list for the current mode; the three picking modes ignore the search
     * query, and only browse mode uses it.
     */
    public final void onEventMainThread(final UpdateContacts event) {
        final String searchString = event.query;
        if (contactsAdapter != null) {
            if (chooseXmppContact) {
                ContactStore.getInstance();
                // The XMPP picker passes the isShowXmppVcards setting as the argument to
                // getContactsWithAddresses.
                contactsAdapter.setContacts(ContactStore
                        .getContactsWithAddresses(AppConfig.getInstance().isShowXmppVcards()), false);
            } else if (chooseContact) {
                ContactStore.getInstance();
                contactsAdapter.setContacts(ContactStore.getPhoneContacts(), false);
            } else if (shareContact) {
                ContactStore.getInstance();
                contactsAdapter.setContacts(ContactStore.getPhoneContacts(), false);
            } else {
                // Browse mode with a non-blank query shows searchContacts results instead of the
                // filtered list.
                if (ValueChecks.hasText(searchString)) {
                    contactsAdapter.setContacts(ContactStore.getInstance().searchContacts(searchString),
                            false);
                } else {
                    ContactStore contactStore = ContactStore.getInstance();
                    ArrayList<ContactRecord> list;
                    // An empty store gives a null list to setContacts.
                    if (!ContactStore.isEmpty()) {
                        ContactFilter listType = ContactFilter.CONTACTS_ALL;
                        // ContactStore.preferences is filled lazily with the default shared
                        // preferences when nothing has set it yet.
                        if (ContactStore.preferences == null) {
                            ContactStore.preferences =
                                    PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
                        }
                        if (ContactStore.preferences != null) {
                            // The stored contact_list_id is a ContactFilter ordinal; when absent
                            // it defaults to the ordinal of AppConfig's configured filter.
                            listType = ContactFilter.fromOrdinal(ContactStore.preferences.getInt("contact_list_id",
                                    AppConfig.getInstance().getContactsFilter().ordinal()));
                            AppConfig config = AppConfig.getInstance();
                            boolean enabled;
                            // Only ALL, XMPP and FAVORITES can be enabled here; PHONE, FOREIGN and
                            // EXCEPTION get false, so a stored CONTACTS_PHONE is always replaced
                            // by AppConfig's configured filter.
                            switch (listType) {
                                case CONTACTS_ALL:
                                    enabled = config.isShowContactsAllFilter();
                                    break;
                                case CONTACTS_XMPP:
                                    enabled = config.isShowContactsFreeFilter();
                                    break;
                                case CONTACTS_FAVORITES:
                                    enabled = config.isShowContactsFavoritesFilter();
                                    break;
                                default:
                                    enabled = false;
                                    break;
                            }
                            // fall back to the default list when the stored one is disabled
                            if (!enabled) {
                                listType = AppConfig.getInstance().getContactsFilter();
                            }
                        }

                        switch (listType) {
                            case CONTACTS_ALL: {
                                // Walks the SparseArray by index, looking each record up by
                                // keyAt(i), and keeps a non-null contact when it is visible, or
                                // hidden while showHidden is set; a hidden self contact is never
                                // kept, since hidden true and isSelf true make the last clause
                                // false.
                                boolean includeHidden = ContactStore.showHidden.get();
                                list = new ArrayList<>();
                                if (!ContactStore.isEmpty()) {
                                    for (int i = 0; i < ContactStore.contacts.size(); i++) {
                                        SparseArray<ContactRecord> contacts = ContactStore.contacts;
                                        ContactRecord contact = contacts.get(contacts.keyAt(i));
                                        if (contact != null && (includeHidden || !contact.hidden)
                                                && (!contact.hidden || !contact.isSelf())) {
                                            list.add(contact);
                                        }
                                    }
                                }
                                break;
                            }
                            case CONTACTS_XMPP:
                                list = ContactStore.getContactsWithAddresses(ContactStore.showHidden.get());
                                break;
                            case CONTACTS_PHONE:
                                list = ContactStore.getPhoneContacts();
                                break;
                            case CONTACTS_FAVORITES:
                                list = ContactStore.getFavoriteContacts(ContactStore.showHidden.get());
                                break;
                            case CONTACTS_FOREIGN:
                                list = ContactStore.getForeignContacts(ContactStore.showHidden.get());
                                break;
                            // EXCEPTION logs an error against the store and gives a null list.
                            case EXCEPTION:
                                Logger.logError(contactStore, "getContactList() type EXCEPTION!");
                                list = null;
                                break;
                            default:
                                list = null;
                                break;
                        }
                    } else {
                        list = null;
                    }
                    contactsAdapter.setContacts(list, true);
                }
            }

            XmppManager.getInstance();
            // When presence is not connected, availability is cleared after setContacts so a list
            // rebuilt while offline shows no contact as available.
            if (!PresenceManager.getInstance().isConnected()) {
                contactsAdapter.markAllUnavailable();
            }

            // Notified once after all adapter changes so the ListView redraws with the final data.
            contactsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same decision as onResume: load in the background when the store is empty, otherwise post an
     * update.
     */
    private void reloadContacts() {
        ContactStore.getInstance();
        if (ContactStore.isEmpty()) {
            AsyncTaskExecutor.executeOnThreadPool(new LoadSipContactsTask(), new Void[0]);
            return;
        }
        EventBroadcaster.postContactsUpdate(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (listView != null) {
            // The first child's top gives the pixel offset of the first visible row; with no child
            // the offset is 0.
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            // For example, row 12 scrolled 30 pixels above the top saves (12, -30), which onResume
            // passes back to setSelectionFromTop.
            ListPositionStore.savePosition(ListPositionStore.TabType.CONTACT,
                    listView.getFirstVisiblePosition(), top);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public final void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Any exception from hiding the keyboard is swallowed so the tap is still handled.
        try {
            UiUtils.hideKeyboardFromView(activity.getApplicationContext(), listView);
        } catch (Exception e) {
        }

        if (chooseXmppContact) {
            final ContactRecord contact = contactsAdapter.getContact(position);

            // Contacts with no jids are ignored in the XMPP picker.
            if (contact == null || !ValueChecks.hasListItems(contact.jids)) {
                return;
            }

            // A single jid is returned directly with RESULT_OK and the host activity finishes;
            // several jids open a chooser dialog instead.
            if (contact.jids.size() == 1) {
                final Intent intent = new Intent();
                intent.putExtra(CONTACT_CHOOSE_RESULT_KEY, contact.jids.get(0));
                activity.setResult(Activity.RESULT_OK, intent);

                activity.finish();
            } else if (contact.jids.size() > 1) {
                ChooseXmppContactDialog chooseXmppContactDialog =
                        new ChooseXmppContactDialog(activity, contact);
                final Dialog2 dialog =
                        chooseXmppContactDialog.isActivityGone() ? null : chooseXmppContactDialog.dialog;

                if (dialog != null) {
                    dialog.show();
                }
            }
        }

        else if (chooseContact) {
            final ContactRecord contact = contactsAdapter.getContact(position);

            // Contacts with no phone numbers are ignored in the number picker.
            if (contact == null || !ValueChecks.hasListItems(contact.phones)) {
                return;
            }

            // Since an empty list returned earlier, the else branch here handles two or more
            // numbers through ChooseNumberDialog.
            if (contact.phones.size() == 1) {
                final Intent intent = new Intent();
                intent.putExtra(CONTACT_CHOOSE_RESULT_KEY, contact.phones.get(0));
                activity.setResult(Activity.RESULT_OK, intent);

                activity.finish();
            } else {
                ChooseNumberDialog chooseNumberDialog = new ChooseNumberDialog(activity, contact);
                final Dialog2 dialog =
                    chooseNumberDialog.isActivityGone() ? null : chooseNumberDialog.dialog;
                if (dialog != null) {
                    dialog.show();
                }
            }
        }

        else if (shareContact) {
            final ContactRecord contact = contactsAdapter.getContact(position);

            // Sharing needs at least one phone number; the detail dialog opens in MULTI_SELECT
            // mode.
            if (contact == null || !ValueChecks.hasListItems(contact.phones)) {
                return;
            }

            final Dialog2 dialog = new ContactDetailDialog(activity, contact, ContactDetailDialog.ContactDetailMode.MULTI_SELECT).getDialog();
            if (dialog != null) {
                dialog.show();
            }
        }

        else if (position >= 0) {
            final ContactRecord contact = contactsAdapter.getContact(position);
            if (contact != null) {
                // Contacts without a name are ignored.
                if (ValueChecks.isEmptyText(contact.name)) {
                    return;
                }

                // A contact with no phones is ignored unless it is hidden, so a hidden contact
                // with no numbers still opens the detail dialog.
                if (ValueChecks.isEmptyList(contact.phones) && !contact.hidden) {
                    return;
                }

                final Dialog2 dialog = new ContactDetailDialog(activity, contact).getDialog();
                if (dialog != null) {
                    dialog.show();
                }
            }
        }
    }

    /**
     * Builds the adapter's list with the same mode and filter rules as the UpdateContacts handler,
     * taking the search text as a parameter instead of reading it from an event.
     */
    private void refreshList(String searchString) {
        if (contactsAdapter != null) {
            if (chooseXmppContact) {
                ContactStore.getInstance();
                contactsAdapter.setContacts(ContactStore
                        .getContactsWithAddresses(AppConfig.getInstance().isShowXmppVcards()), false);
            } else if (chooseContact) {
                ContactStore.getInstance();
                contactsAdapter.setContacts(ContactStore.getPhoneContacts(), false);
            } else if (shareContact) {
                ContactStore.getInstance();
                contactsAdapter.setContacts(ContactStore.getPhoneContacts(), false);
            } else {
                if (ValueChecks.hasText(searchString)) {
                    contactsAdapter.setContacts(ContactStore.getInstance().searchContacts(searchString),
                            false);
                } else {
                    ContactStore contactStore = ContactStore.getInstance();
                    ArrayList<ContactRecord> list;
                    // An empty store gives setContacts a null list.
                    if (!ContactStore.isEmpty()) {
                        ContactFilter listType = ContactFilter.CONTACTS_ALL;
                        if (ContactStore.preferences == null) {
                            ContactStore.preferences =
                                    PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
                        }
                        if (ContactStore.preferences != null) {
                            listType = ContactFilter.fromOrdinal(ContactStore.preferences.getInt("contact_list_id",
                                    AppConfig.getInstance().getContactsFilter().ordinal()));
                            AppConfig config = AppConfig.getInstance();
                            boolean enabled;
                            // As above, a stored filter that is not ALL, XMPP or FAVORITES, or one
                            // the config disables, falls back to AppConfig's configured filter.
                            switch (listType) {
                                case CONTACTS_ALL:
                                    enabled = config.isShowContactsAllFilter();
                                    break;
                                case CONTACTS_XMPP:
                                    enabled = config.isShowContactsFreeFilter();
                                    break;
                                case CONTACTS_FAVORITES:
                                    enabled = config.isShowContactsFavoritesFilter();
                                    break;
                                default:
                                    enabled = false;
                                    break;
                            }
                            // fall back to the default list when the stored one is disabled
                            if (!enabled) {
                                listType = AppConfig.getInstance().getContactsFilter();
                            }
                        }

                        switch (listType) {
                            case CONTACTS_ALL: {
                                boolean includeHidden = ContactStore.showHidden.get();
                                list = new ArrayList<>();
                                if (!ContactStore.isEmpty()) {
                                    for (int i = 0; i < ContactStore.contacts.size(); i++) {
                                        SparseArray<ContactRecord> contacts = ContactStore.contacts;
                                        ContactRecord contact = contacts.get(contacts.keyAt(i));
                                        // Keeps non-null contacts that are visible, or hidden
                                        // while showHidden is set, but never a hidden self
                                        // contact.
                                        if (contact != null && (includeHidden || !contact.hidden)
                                                && (!contact.hidden || !contact.isSelf())) {
                                            list.add(contact);
                                        }
                                    }
                                }
                                break;
                            }
                            case CONTACTS_XMPP:
                                list = ContactStore.getContactsWithAddresses(ContactStore.showHidden.get());
                                break;
                            case CONTACTS_PHONE:
                                list = ContactStore.getPhoneContacts();
                                break;
                            case CONTACTS_FAVORITES:
                                list = ContactStore.getFavoriteContacts(ContactStore.showHidden.get());
                                break;
                            case CONTACTS_FOREIGN:
                                list = ContactStore.getForeignContacts(ContactStore.showHidden.get());
                                break;
                            case EXCEPTION:
                                Logger.logError(contactStore, "getContactList() type EXCEPTION!");
                                list = null;
                                break;
                            default:
                                list = null;
                                break;
                        }
                    } else {
                        list = null;
                    }
                    contactsAdapter.setContacts(list, true);
                }
            }

            XmppManager.getInstance();
            // Availability is cleared after the list is rebuilt whenever presence is not
            // connected.
            if (!PresenceManager.getInstance().isConnected()) {
                contactsAdapter.markAllUnavailable();
            }

            // One notification after every adapter change so the list redraws with the final data.
            contactsAdapter.notifyDataSetChanged();
        }
    }
}
