/*
 * Builds and runs a settings menu from string-array resources: onActivityCreated parses each array
 * entry into a MoreItem by its prefix (link, setting, feature, heading, or the profile string).
 * Parts of an entry can be resolved from string resources or preferences. onResume copies the
 * parsed items into the adapter and restores the saved scroll position, and onPause saves it in
 * ListPositionStore. Clicks branch on the item type to open a web view, a settings screen, the
 * contact card, dialogs or system screens. The push-token re-registration runs on a thread pool
 * and reports back through MoreHandler, which hides the loading overlay.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.bribevik.sip.event.UpdateContacts;
import com.bribevik.sip.gui.activities.ConfigurationStatusActivity;
import com.bribevik.sip.gui.activities.SettingsActivity;
import com.bribevik.sip.gui.activities.TopupActivity;
import com.bribevik.sip.gui.activities.WebViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

public class SettingsFragment extends ToolbarFragment {
    /**
     * Created with the fragment so that the same handler receives every RegisterPushTokenTask
     * result. It holds the fragment only weakly.
     */
    private final MoreHandler handler = new MoreHandler(this);
    private Activity activity;
    private Context context;
    private MoreAdapter adapter;
    private List<MoreItem> entries;
    private RelativeLayout loadingLayout;
    private ListView listView;
    private ListPositionStore scrollStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a null check is made on this in onResume; positions are read and written through
        // static ListPositionStore methods.
        this.scrollStore = ListPositionStore.SingletonHolder.instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_more, container, false);
        // When isShowSettingsTab is set, the layout's own toolbar is hidden; otherwise it becomes
        // the action bar with a back arrow and the settings subtitle.
        if (AppConfig.getInstance().isShowSettingsTab()) {
            view.findViewById(R.id.toolbar).setVisibility(View.GONE);
        } else {
            setupToolbar(view);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setSubtitleRes(R.string.settings_title);
                ActivityHelper.setupActionBarBack((BaseActivity2) getActivity());
            }
        }
        // Kept so that the push-token flow can show this overlay and MoreHandler can hide it
        // again.
        this.loadingLayout = (RelativeLayout) view.findViewById(R.id.rlLoading);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.listView = getListView();
        this.activity = getActivity();
        this.context = this.activity.getApplicationContext();
        this.adapter = new MoreAdapter(this.activity);
        setListAdapter(this.adapter);
        // Main entries come first and debug entries after them, so debug rows always appear at the
        // bottom. The adapter is not filled here but in onResume.
        List<MoreItem> entries = new ArrayList();
        List<MoreItem> tmpEntriesList = parseEntries(this.context.getResources().getStringArray(R.array.more_tab_entries));
        if (ValueChecks.hasListItems(tmpEntriesList)) {
            entries.addAll(tmpEntriesList);
        }
        // Debug entries are added only when the show_debug_tab flag is true in AppConfig.
        if (AppConfig.getInstance().getBooleanById(R.bool.show_debug_tab)) {
            tmpEntriesList = parseEntries(this.context.getResources().getStringArray(R.array.more_tab_debug_entries));
            if (ValueChecks.hasListItems(tmpEntriesList)) {
                entries.addAll(tmpEntriesList);
            }
        }
        this.entries = entries;
    }

    @Override
    public void onResume() {
        super.onResume();
        MoreAdapter adapter = this.adapter;
        List<MoreItem> entries = this.entries;
        // The adapter list is rebuilt from the stored entries on each resume, so returning to the
        // fragment never duplicates rows.
        adapter.items.clear();
        for (MoreItem item : entries) {
            // The configuration wizard is only offered from API level 23 on.
            if (item.type == MoreAdapter.ItemViewType.TYPE_SWITCH
                    && ValueChecks.textEquals(item.key, adapter.activity.getString(R.string.more_tab_configuration_wizard))
                    && !DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
                continue;
            }
            adapter.items.add(item);
        }
        this.adapter.notifyDataSetChanged();
        // A saved position of 0 is skipped because the list already starts there. A position at or
        // beyond the row count is skipped as well; for example, 12 saved with 10 rows now shown is
        // ignored.
        if (this.scrollStore != null && this.listView != null) {
            int pos = ListPositionStore.getPosition(ListPositionStore.TabType.MORE_TAB);
            if (pos != 0) {
                if (pos < this.adapter.getCount()) {
                    this.listView.setSelectionFromTop(pos, ListPositionStore.getOffset(ListPositionStore.TabType.MORE_TAB));
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.listView != null) {
            // The first child's top is zero or negative when that row is partly scrolled off.
            // onResume passes it back to setSelectionFromTop to restore the exact pixel offset,
            // not just the row.
            View startView = this.listView.getChildAt(0);
            int top = 0;
            if (startView != null) {
                top = startView.getTop();
            }
            ListPositionStore.savePosition(ListPositionStore.TabType.MORE_TAB, this.listView.getFirstVisiblePosition(), top);
        }
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {
        // Positions outside 0..count-1 are ignored before the adapter is asked for the entry.
        if (position >= 0) {
            if (position < listView.getCount()) {
                MoreItem entry = this.adapter.getEntry(position);
                if (entry != null) {
                    switch (entry.type) {
                        case MoreAdapter.ItemViewType.TYPE_PROFILE:
                            // The profile row opens the system contact card only if the adapter
                            // has loaded the own contact and some activity can handle the VIEW
                            // intent. With no contact loaded, the click does nothing.
                            ContactRecord contact = this.adapter.ownContact;
                            if (contact != null) {
                                Intent contactIntent = new Intent("android.intent.action.VIEW");
                                contactIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact.profileId)));
                                if (ActivityHelper.isIntentResolvable(this.context, contactIntent)) {
                                    startActivity(contactIntent);
                                }
                                return;
                            }
                            break;
                        case MoreAdapter.ItemViewType.TYPE_ACTION:
                            // For link rows, title and url come from the first and third fields of
                            // the #link: entry. The row is inert unless both resolved to text.
                            if (ValueChecks.hasText(entry.title) && ValueChecks.hasText(entry.url)) {
                                Intent webActivityIntent = new Intent(this.activity, WebViewActivity.class);
                                webActivityIntent.putExtra("extra_title", entry.title);
                                webActivityIntent.putExtra("url", entry.url);
                                this.activity.startActivity(webActivityIntent);
                                return;
                            }
                            break;
                        case MoreAdapter.ItemViewType.TYPE_INFO:
                            // For #setting: rows, the url field holds the name of a preference XML
                            // resource. SettingsActivity passes it as extra_setting to the
                            // preference screen that inflates it.
                            if (ValueChecks.hasText(entry.title) && ValueChecks.hasText(entry.url)) {
                                Intent settingsActivityIntent = new Intent(this.activity, SettingsActivity.class);
                                settingsActivityIntent.putExtra("extra_setting_title", entry.title);
                                settingsActivityIntent.putExtra("extra_setting", entry.url);
                                this.activity.startActivity(settingsActivityIntent);
                                return;
                            }
                            break;
                        case MoreAdapter.ItemViewType.TYPE_SWITCH:
                            // Feature rows dispatch on their unresolved key by comparing it with
                            // the matching string resource, one branch per feature.
                            String str = entry.key;
                            Dialog2 dialog = null;
                            if (ValueChecks.textEquals(str, getString(R.string.more_tab_rate_app))) {
                                this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.example.softphone")));
                                return;
                            } else if (ValueChecks.textEquals(str, getString(R.string.more_tab_in_app_billing))) {
                                this.activity.startActivity(new Intent(this.activity, TopupActivity.class));
                                return;
                            } else if (ValueChecks.textEquals(str, getString(R.string.more_tab_invite_friends))) {
                                ActivityHelper.shareApp(this.activity);
                                return;
                            } else if (ValueChecks.textEquals(str, getString(R.string.more_tab_changelog))) {
                                dialog = new ChangelogDialog(this.activity).getDialog();
                                if (dialog != null) {
                                    dialog.show();
                                }
                                return;
                            } else if (ValueChecks.textEquals(str, getString(R.string.more_tab_licenses))) {
                                LicenseDialog.Builder licenseDialogBuilder = new LicenseDialog.Builder(this.activity);
                                licenseDialogBuilder.rawResource = R.raw.notices;
                                licenseDialogBuilder.summary = null;
                                licenseDialogBuilder.title = "Licenses";
                                licenseDialogBuilder.build().create().show();
                                return;
                            } else if (ValueChecks.textEquals(str, getString(R.string.more_tab_send_log))) {
                                return;
                            } else {
                                if (ValueChecks.textEquals(str, getString(R.string.more_tab_register_push_token))) {
                                    // The overlay doubles as a busy flag: a tap while it is
                                    // visible starts no second task. The stored XMPP credentials
                                    // are cleared and push is disabled before the task runs.
                                    // MoreHandler hides the overlay once the task reports
                                    // PUSH_TOKEN_SENT or PUSH_TOKEN_SENT_ERROR.
                                    if (this.loadingLayout.getVisibility() == View.GONE) {
                                        this.loadingLayout.setVisibility(View.VISIBLE);
                                        AppConfig.getInstance().setXmppPassword(null);
                                        AppConfig.getInstance().setEnableGcm(false);
                                        AppConfig.getInstance().setXmppUsername(null);
                                        AsyncTaskExecutor.executeOnThreadPool(new RegisterPushTokenTask(this.handler), new Void[0]);
                                        return;
                                    }
                                } else if (ValueChecks.textEquals(str, getString(R.string.more_tab_logout))) {
                                    LogoutDialog logoutHelper = new LogoutDialog(this.activity);
                                    // The dialog is shown only when LogoutDialog reports that its
                                    // activity is still present, so no dialog is shown on a
                                    // finishing activity.
                                    if (!logoutHelper.isActivityGone()) {
                                        dialog = logoutHelper.dialog;
                                    }
                                    if (dialog != null) {
                                        dialog.show();
                                    }
                                    return;
                                } else if (ValueChecks.textEquals(str, getString(R.string.more_tab_notification_channels))) {
                                    Intent intent = new Intent();
                                    // From API 26 the package is passed in the platform's
                                    // APP_PACKAGE extra. Older releases take app_package plus the
                                    // app uid, so both extras are set there.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                        intent.putExtra("android.provider.extra.APP_PACKAGE", "com.example.softphone");
                                    } else {
                                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                        intent.putExtra("app_package", "com.example.softphone");
                                        intent.putExtra("app_uid", this.context.getApplicationInfo().uid);
                                    }
                                    if (ActivityHelper.isIntentResolvable(this.context, intent)) {
                                        startActivity(intent);
                                    }
                                    return;
                                } else if (ValueChecks.textEquals(str, getString(R.string.more_tab_configuration_wizard))) {
                                    startActivity(new Intent(this.activity, ConfigurationStatusActivity.class));
                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the same list as onActivityCreated: main entries first, then debug entries when
     * show_debug_tab is on.
     */
    private List<MoreItem> getEntries() {
        List<MoreItem> entries = new ArrayList();
        List<MoreItem> tmpEntriesList = parseEntries(this.context.getResources().getStringArray(R.array.more_tab_entries));
        if (ValueChecks.hasListItems(tmpEntriesList)) {
            entries.addAll(tmpEntriesList);
        }
        if (AppConfig.getInstance().getBooleanById(R.bool.show_debug_tab)) {
            tmpEntriesList = parseEntries(this.context.getResources().getStringArray(R.array.more_tab_debug_entries));
            if (ValueChecks.hasListItems(tmpEntriesList)) {
                entries.addAll(tmpEntriesList);
            }
        }
        return entries;
    }

    /**
     * Entries are formats separated by '|'. For example "#link:A|B|C|D" becomes an action row with
     * the fields A, B and C resolved, and D kept raw. A link or setting with fewer than 3 fields,
     * or a feature with fewer than 2, is dropped silently. Text entries matching none of the forms
     * produce no row.
     */
    private List<MoreItem> parseEntries(String[] entries) {
        List<MoreItem> tmpEntriesList = new ArrayList();
        if (ValueChecks.hasArrayItems(entries)) {
            String name;
            String[] parts;
            MoreItem tmpEntry;
            for (String entry : entries) {
                if (ValueChecks.hasText(entry)) {
                    if (entry.startsWith("#link:") && entry.contains("|")) {
                        // replace removes every occurrence of the prefix, not just the leading
                        // one. The same holds in the setting and feature branches.
                        parts = entry.replace("#link:", "").split("\\|");
                        if (ValueChecks.hasArrayItems(parts) && parts.length >= 3) {
                            tmpEntry = new MoreItem(MoreAdapter.ItemViewType.TYPE_ACTION, resolveEntry(parts[0]), resolveEntry(parts[1]), resolveEntry(parts[2]), parts.length == 4 ? parts[3] : null);
                            tmpEntriesList.add(tmpEntry);
                        }
                    } else if (entry.startsWith("#setting:") && entry.contains("|")) {
                        parts = entry.replace("#setting:", "").split("\\|");
                        if (ValueChecks.hasArrayItems(parts) && parts.length >= 3) {
                            tmpEntry = new MoreItem(MoreAdapter.ItemViewType.TYPE_INFO, resolveEntry(parts[0]), resolveEntry(parts[1]), resolveEntry(parts[2]), parts.length == 4 ? parts[3] : null);
                            tmpEntriesList.add(tmpEntry);
                        }
                    } else if (entry.startsWith("#feature:") && entry.contains("|")) {
                        parts = entry.replace("#feature:", "").split("\\|");
                        if (ValueChecks.hasArrayItems(parts) && parts.length >= 2) {
                            AppReset.isSupported();
                            name = parts[1];
                            // A feature whose second field equals the send_log string is never
                            // added, so no row exists for it.
                            if (!ValueChecks.textEquals(name, getString(R.string.more_tab_send_log))) {
                                // For feature rows only the first two fields are resolved. A third
                                // field, if present, is kept raw; onResume and onListItemClick
                                // compare that raw value against key strings.
                                tmpEntry = new MoreItem(MoreAdapter.ItemViewType.TYPE_SWITCH, resolveEntry(parts[0]), resolveEntry(parts[1]), parts.length == 3 ? parts[2] : null);
                                tmpEntriesList.add(tmpEntry);
                            }
                        }
                    } else if (entry.startsWith("#heading:")) {
                        name = entry.replace("#heading:", "");
                        if (ValueChecks.hasText(name)) {
                            tmpEntry = new MoreItem(MoreAdapter.ItemViewType.TYPE_HEADING, resolveEntry(name));
                            tmpEntriesList.add(tmpEntry);
                        }
                    } else if (ValueChecks.textEquals(entry, getString(R.string.more_tab_profile))) {
                        // The profile row carries the raw entry string and nothing else; its click
                        // handler relies on the adapter's own contact, not on this text.
                        tmpEntry = new MoreItem(MoreAdapter.ItemViewType.TYPE_PROFILE, entry);
                        tmpEntriesList.add(tmpEntry);
                    }
                }
            }
        }
        return tmpEntriesList;
    }

    // Parts separated by ';' may reference a string resource ("res:") or a preference value ("pref:").
    private String resolveEntry(String inputEntry) {
        try {
            StringBuffer sb = new StringBuffer();
            String[] entryParts;
            // Each ';' part resolves on its own and the results are joined with no separator. For
            // example "res:x;-;pref:y" gives the text of string resource x, then "-", then the
            // preference value stored under y.
            if (inputEntry.contains(";")) {
                entryParts = inputEntry.split(";");
            } else {
                entryParts = new String[]{inputEntry};
            }

            if (ValueChecks.hasArrayItems(entryParts)) {
                for (String entryPart : entryParts) {
                    if (entryPart.startsWith("res:")) {
                        // substring(4) drops the "res:" prefix. An unknown name yields id 0, and
                        // getString(0) throws, which lands in the catch below.
                        int id = this.activity.getResources().getIdentifier(entryPart.substring(4), "string", this.activity.getPackageName());
                        sb.append(this.activity.getResources().getString(id));
                    } else if (entryPart.startsWith("pref:")) {
                        sb.append(AppConfig.getInstance().getString(entryPart.substring("pref:".length())));
                    } else {
                        sb.append(entryPart);
                    }
                }
            }
            // Both an exception and an all-empty result make the method return the literal
            // "ERROR", so a row never shows an empty title.
            if (ValueChecks.hasText(sb)) {
                return sb.toString();
            }
        } catch (Exception e) {
            Logger.logErrorDetailed(this, e, "parseEntry error, could not parse entry: %s", inputEntry);
        }
        return "ERROR";
    }

    /**
     * Posted through the event bus on the main thread. It only redraws the current rows, and it is
     * skipped before onActivityCreated has created the adapter.
     */
    public void onEventMainThread(UpdateContacts event) {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    static final class MoreHandler extends Handler {
        /**
         * The weak reference lets a pending push-token result outlive the fragment without keeping
         * it in memory. Messages that arrive after it was collected are dropped.
         */
        final WeakReference<SettingsFragment> messageRef;

        MoreHandler(SettingsFragment context) {
            this.messageRef = new WeakReference<>(context);
        }

        @Override
        public final void handleMessage(Message msg) {
            SettingsFragment fragment = this.messageRef.get();
            if (msg != null && fragment != null) {
                // msg.what carries an ordinal of UiEvent. Both push-token outcomes hide the
                // overlay and differ only in the toast text.
                UiEvent event = UiEvent.fromOrdinal(msg.what);
                Logger.logVerbose(SettingsFragment.class, "HANDLER MESSAGE RECEIVED: %s", event);
                switch (event) {
                    case PUSH_TOKEN_SENT:
                        fragment.loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(fragment.context, R.string.more_register_push_token_success, Toast.LENGTH_LONG).show();
                        return;
                    case PUSH_TOKEN_SENT_ERROR:
                        fragment.loadingLayout.setVisibility(View.GONE);
                        Toast.makeText(fragment.context, R.string.more_register_push_token_error, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
