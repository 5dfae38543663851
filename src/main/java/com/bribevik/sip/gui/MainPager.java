/*
 * Runs a tabbed screen whose tabs (call log, contacts, messages, settings) are chosen from
 * configuration in onCreate and stored in tabTypes, with matching icons in tabIcons. The pager
 * adapter, tab strip, search field, menus and action mode all find the shown tab by indexing that
 * list with currentTab. Launch and new intents carry a notification type that picks the starting
 * tab and can forward at once to a chat, group chat or call screen. Event-bus handlers refresh
 * badges and the toolbar spinner, and a bound billing service handles purchases. notificationType
 * and pausedOnce decide when missed calls clear and when the screen closes.
 */
package com.bribevik.sip.gui;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.GoogleApiAvailability;
import com.bribevik.sip.event.BillingPurchaseEvent;
import com.bribevik.sip.event.QueryDatabaseMessageOverview;
import com.bribevik.sip.event.UpdateLog;
import com.bribevik.sip.event.UpdateMessageOverview;
import com.bribevik.sip.gui.activities.CallScreenActivity;
import com.bribevik.sip.gui.activities.ChatActivity;
import com.bribevik.sip.gui.activities.GroupChatActivity;
import com.bribevik.sip.gui.widget.viewpager.FixedTabsView;
import com.bribevik.sip.gui.widget.viewpager.ViewPagerTabImageButton;
import com.bribevik.utils.events.ServiceEvent;
import com.bribevik.xmpp.events.XmppStatusEvent;

import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

import unnamed.AccountManager2;
import unnamed.ActivityHelper;
import unnamed.AppComponent;
import unnamed.AppConfig;
import unnamed.AppEvent;
import unnamed.AppModeManager;
import unnamed.AppUpdateManager;
import unnamed.AsyncTaskExecutor;
import unnamed.BaseActivity2;
import unnamed.CallLogCounter;
import unnamed.CallLogTask;
import unnamed.CallRegistry;
import unnamed.CallerInfo;
import unnamed.ChangelogDialog;
import unnamed.ChatMessage3;
import unnamed.ChatMessageStore;
import unnamed.CheckDatabaseLogTask;
import unnamed.ContactAddress;
import unnamed.ContactDetailDialog;
import unnamed.ContactRecord;
import unnamed.ContactFilter;
import unnamed.ContactPhone;
import unnamed.ContactStore;
import unnamed.ContactsFragment;
import unnamed.ContextAction;
import unnamed.DeleteHistoryEntryTask;
import unnamed.DeleteRoomTask;
import unnamed.DeviceUtils;
import unnamed.Dialog2;
import unnamed.EmojiTabProvider;
import unnamed.EventBroadcaster;
import unnamed.FileStorage;
import unnamed.IconResources;
import unnamed.InAppPurchase;
import unnamed.IncomingCallDialog;
import unnamed.JidUtils;
import unnamed.ListPositionStore;
import unnamed.LogFilter;
import unnamed.Logger;
import unnamed.LogsFragment;
import unnamed.MainTab;
import unnamed.MessageRecord;
import unnamed.MessageStore;
import unnamed.MessagesFragment;
import unnamed.MissedCallNotifier;
import unnamed.NetworkErrorDialog;
import unnamed.NotificationAction;
import unnamed.NotificationHelper;
import unnamed.NumberFormatter;
import unnamed.Page;
import unnamed.PermissionDialog2;
import unnamed.PurchaseQueryTask;
import unnamed.QueryPurchasesTask;
import unnamed.QuerySubscriptionsTask;
import unnamed.RecordingCallback;
import unnamed.RequestCode;
import unnamed.SettingsFragment;
import unnamed.TabSlideController;
import unnamed.ThemeDrawables;
import unnamed.UiUtils;
import unnamed.ValueChecks;
import unnamed.XmppConnectionState;
import unnamed.EventBus;

/**
 * Serves as the text watcher for the search field, the page-change listener for the pager and the
 * target of the selection callbacks overridden below. All of these routes feed the shared fields
 * that follow.
 */
public class MainPager extends BaseActivity2
		implements TextWatcher, ViewPager.OnPageChangeListener, ActionBar.OnMenuVisibilityListener, RecordingCallback {
    
	/**
	 * Request code handed to the Play services error dialog. onActivityResult matches it to cancel
	 * that dialog when a result comes back.
	 */
	private static final int REQUEST_GOOGLE_PLAY_SERVICE = 9000;
	/**
	 * Request code for the store's buy screen, which the BillingPurchaseEvent handler starts. It
	 * must differ from the Play services code because onActivityResult tells the two results apart
	 * by this value alone.
	 */
	private static final int REQUEST_PURCHASE = 9001;
	
	// in-app-billing 
	private boolean billingEnabled = false;

	/**
	 * Tabs in the order onCreate builds them. Every position handed out by the pager, the tab
	 * strip and currentTab is an index into this list. Tabs can be switched off by configuration,
	 * so a tab's index can change: with the call log tab hidden, contacts sits at 0 and messages
	 * at 1. indexOf returns -1 for a tab that is switched off.
	 */
	private final List<MainTab> tabTypes = new ArrayList<MainTab>();
	/**
	 * Each icon is added in the same step as its tab type, so index i here belongs to tabTypes
	 * index i. TabsAdapter.createTab relies on that pairing.
	 */
	private final ArrayList<Drawable> tabIcons = new ArrayList<Drawable>();
	/**
	 * Connection to the Play billing service that onCreate binds. Both callbacks only replace
	 * billingService, which the purchase handler and onDestroy read.
	 */
	final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Logger.logVerbose(this, "Billing Service Disconnected");
            // With the reference cleared, onDestroy skips unbindService. A later purchase attempt
            // then throws inside its try block and ends in the failure toast.
            billingService = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logVerbose(this, "Billing Service Connected");
            // asInterface wraps the raw binder in the AIDL proxy that the purchase and query calls
            // use.
            billingService = IInAppBillingService.Stub.asInterface(service);
            
            // Both sync tasks receive the newly connected service and run on the thread pool, off
            // the main thread on which this callback arrives.
            if (billingEnabled) {
                // start synchronizing In-App Billing Products/Subscriptions
                AsyncTaskExecutor.executeOnThreadPool(new QueryPurchasesTask(billingService), new Void[0]);
                AsyncTaskExecutor.executeOnThreadPool(new QuerySubscriptionsTask(billingService), new Void[0]);
            }
        }
    };
	/**
	 * Null until the connection callback runs, and null again after a disconnect.
	 */
	private IInAppBillingService billingService;

	/**
	 * List position of the row the action mode works on. It is set before the mode starts, so
	 * onCreateActionMode and onActionItemClicked read the same item from the fragment of the
	 * current tab.
	 */
	private int selectedPosition;
    /**
     * Index into tabTypes of the page on screen. It comes from intent extras, from the saved
     * "current_tab" preference or from onPageSelected, and onPause writes it back to preferences.
     * handleIntentExtras replaces -1 with 0, and onCreateOptionsMenu range-checks the value before
     * it indexes the list.
     */
    private Integer currentTab = 0;
    /**
     * The most recent action mode, or null before the first selection. finish() is called on it
     * when the page changes and when the selection is cleared.
     */
    private ActionMode actionMode = null;
    
    private FragmentManager fragmentManager;
    private ViewPager viewPager;
    private FixedTabsView tabsView;
    private TabsAdapter tabsAdapter;
    private PagerAdapter pagerAdapter;
    /**
     * The four fragment fields are filled lazily by PagerAdapter.getItem. Before the activity
     * forwards selection, filter or clearing calls to a fragment it checks isAdded(), so a null or
     * detached fragment receives nothing.
     */
    private MessagesFragment messagesFragment = null;
    private ContactsFragment contactsFragment = null;
    private SettingsFragment settingsFragment = null;
    private LogsFragment callLogsFragment = null;
    
    private SharedPreferences preferences;
    /**
     * Search item rebuilt by each onCreateOptionsMenu call on the list tabs. It is null until
     * then, and isSearchExpanded treats null as collapsed.
     */
    private MenuItem searchMenuItem;
    /**
     * Toolbar spinner shown while the connection state reports busy, when configuration allows it.
     */
    private ProgressBar syncProgressBar;
    /**
     * Why the screen was opened, taken from the "extra_notification_type" extra. EXCEPTION is the
     * value used when the extra is missing, and its branch restores the last saved tab.
     */
    private NotificationAction notificationType = NotificationAction.EXCEPTION;
    /**
     * Set in onPause and never cleared in this class, so it records that the screen has been left
     * at least once. It gates clearing missed calls after call or chat launches, and closing after
     * an incoming-call launch.
     */
    private boolean pausedOnce = false;
    /**
     * Becomes true through a 500 ms timer after the first resume and goes back to false in
     * onDestroy.
     */
    private boolean startupDone = false;
    /**
     * Set when the menu launches the contact editor. The next onResume consumes it by posting a
     * contact-sync start.
     */
    private boolean contactSyncPending = false;
    
    // Listener for showing/hiding calllog tab
    private TabSlideController tabSlideController;
    
    /**
     * Error dialog from GoogleApiAvailability, shown in onCreate when a stored Play services error
     * code is nonzero. onActivityResult cancels it.
     */
    private Dialog dlgPlayServicesError;
    /**
     * Shown for an incoming-call launch. onPause cancels it if it is still visible.
     */
    private Dialog2 incomingCallDialog;
	
	/**
	 * Shared instance whose static preferences field onCreate points at this activity's default
	 * preferences.
	 */
	private ListPositionStore listPositionStore;
	
	@Override
	public final void onItemSelected(int position) {
		// The position is stored first because starting the action mode immediately calls
		// onCreateActionMode, which builds its menu from the item at this position. Each mode gets
		// a new callback, so its actionHandled flag starts out false.
		selectedPosition = position;
		actionMode = startSupportActionMode(new ActionModeCallback());
	}

	@Override
	public final void onSelectionCleared() {
		// actionMode is null until a selection has started a mode. Finishing the mode runs
		// onDestroyActionMode, which clears the fragment's selection unless an action already did
		// so.
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	@Override
	public final void onSelectionChanged(int position) {
		// Ends the current mode and opens a new one so the menu is rebuilt for the new row. For
		// example, a call log row with a hidden number gets no call button, while the next row may
		// get one.
		onSelectionCleared();
		selectedPosition = position;
		actionMode = startSupportActionMode(new ActionModeCallback());
	}

	@Override
	public final void onMenuVisibilityChanged(boolean visible) {}

	public final boolean isActive() {
		return false;
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Move the calllog panel while sliding, but first check if the controller has been initialized
        if (tabSlideController != null) {
            TabSlideController controller = tabSlideController;
            // The offset is stored even when the FAB does not move, because
            // onPageScrollStateChanged resets the panel only once this value is back to 0.
            controller.positionOffset = positionOffset;
            if (controller.tabs.get(position) == MainTab.CALLLOGS && controller.isScrolling()) {
                // The FAB follows the swipe in proportion: at offset 0.25 it is shifted by a
                // quarter of the distance that fabOffsetFor(2) returns. This happens only while
                // the left page of the pair is the call log tab and the controller reports
                // scrolling.
                controller.fab.setTranslationX(positionOffset * controller.fabOffsetFor(2));
            }
        }
    }
	
    @Override
    public final void onPageSelected(final int position) {
	    // The previous index is kept so that leaving the call log tab can clear missed calls as
	    // well (see the else branch below).
	    int oldPosition = currentTab;
	    currentTab = position;
	    
		// Notify the tab slide controller
		if (tabSlideController != null) {
            tabSlideController.onPageSelected(position);
        }
        
        // hide action mode
        if (actionMode != null) {
            // Runs on every page switch, whether by swipe, tab tap or setCurrentItem. A selection
            // made on one tab never carries over to the next.
            actionMode.finish();
        }
		
		if (this.messagesFragment != null && this.messagesFragment.isAdded()) {
		    this.messagesFragment.clearSelection();
		}

        if (this.callLogsFragment != null && this.callLogsFragment.isAdded()) {
            this.callLogsFragment.clearSelection();
        }
        
		// The steps below run after currentTab is updated, so the menu rebuild and the empty
		// filter both target the newly shown tab. Search is collapsed before the menu is
		// invalidated.
		updateSyncProgress();
		collapseSearchView();
		supportInvalidateOptionsMenu();
		// A null query clears the filter. The settings tab has no case in applySearchFilter and
		// receives nothing.
		applySearchFilter(null);
		// Hiding the keyboard is best effort. Any exception it throws is swallowed so the page
		// switch still completes.
		try {
			UiUtils.hideKeyboardFromView(getApplicationContext(), this.viewPager);
		} catch (Exception exp) {}
		
		// refresh missed calls when the call log tab is entered or left
		if (currentTab == tabTypes.indexOf(MainTab.CALLLOGS)) {
			// On entering the call log tab, missed calls are cleared unless the pager was opened
			// for an incoming call. For call or chat launches they are cleared only after a pause
			// has set pausedOnce.
			switch (notificationType) {
				case INCOMING_CALL:
					// allow missed call notification 
					break;
				case START_CALL:
				case CHAT:
				case GROUP_CHAT:
					if(pausedOnce) refreshMissedCalls();
					break;
				default:
					refreshMissedCalls();
                    break;
			}
		} else if (oldPosition == tabTypes.indexOf(MainTab.CALLLOGS)) {
			// Leaving the call log tab clears missed calls whatever notificationType is. After an
			// incoming-call launch, for example, the count survives while the log is shown and is
			// cleared once the user moves to contacts.
			refreshMissedCalls();
		}
	}
	
	@Override
    public final void onPageScrollStateChanged(int state) {
        // Tracks the drag-then-settle cycle in the controller. settling turns on when a released
        // drag starts to settle and turns off when that settle reaches idle. A settle started by
        // setCurrentItem without a drag leaves the flag unchanged.
        if (tabSlideController != null) {
            TabSlideController controller = tabSlideController;
            // track whether the pager is settling after a drag
            if (controller.scrollState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
                controller.settling = true;
            } else if (controller.scrollState == ViewPager.SCROLL_STATE_SETTLING && state == ViewPager.SCROLL_STATE_IDLE) {
                controller.settling = false;
            }
            controller.scrollState = state;
            
            // Only show / reset panel if the viewpager is not scrolling to another tab, not in between
            if (!controller.isScrolling() && controller.positionOffset == 0.0F) {
               controller.updateFabForTab(controller.currentPosition, false);
            }
        }
    }
	
	/**
	 * Does nothing when the missed count is 0. Otherwise it starts the database check task on the
	 * thread pool and cancels the call notifications at once, without waiting for the task.
	 */
	private void refreshMissedCalls() {
		// The returned instance is unused here; only the static missed count below is read.
		CallLogCounter.getInstance();
		
		if (CallLogCounter.getMissedCount() > 0) {
			// start task
			AsyncTaskExecutor.executeOnThreadPool(new CheckDatabaseLogTask(), new String[0]);
			
			// dismiss missed call notification
			NotificationHelper.cancelCallNotifications(getApplicationContext());
		}
	}
		
	private void updateCallLogsBadge() {
	    CallLogCounter.getInstance();
		// The badge shows the missed count up to 99 and "99+" from 100 on: 7 gives "7" and 100
		// gives "99+". A count of 0 hides the badge. The count is read again for each comparison
		// rather than cached.
		if (CallLogCounter.getMissedCount() > 0) {
		    CallLogCounter.getInstance();
		    String totalMissedCalls;
		    if (CallLogCounter.getMissedCount() < 100) {
		        CallLogCounter.getInstance();
		        totalMissedCalls = "" + CallLogCounter.getMissedCount();
		    } else {
		        totalMissedCalls = "99+";
		    }

		    this.tabsView.showTabBadge(tabTypes.indexOf(MainTab.CALLLOGS), totalMissedCalls);
		} else {
            this.tabsView.hideTabBadge(tabTypes.indexOf(MainTab.CALLLOGS));
		}
	}
	
	public void onEventMainThread(XmppStatusEvent result) {
		// A change in connection state can start or end a sync, so the spinner and the
		// message-sync mode are checked again.
		updateSyncProgress();
	}
	
	public void onEventMainThread(UpdateLog event) {
		// A changed call log can change the missed count, so only the badge is refreshed here.
		updateCallLogsBadge();
	}

	// a product tapped on the top-up screen: the store's buy screen answers in onActivityResult
	public void onEventMainThread(BillingPurchaseEvent event) {
		try {
			// getBuyIntent, called with API version 3 and item type "inapp", returns a bundle that
			// holds a PendingIntent under BUY_INTENT. Launching its IntentSender opens the store
			// screen, whose result returns under REQUEST_PURCHASE. Any failure here, including an
			// unbound service, lands in the catch and shows the failure toast.
			Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), event.purchase.productId, "inapp", null);
			PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(this, getText(R.string.purchase_failure), Toast.LENGTH_LONG).show();
		}
	}
	
	private void updateSyncProgress() {
		// The busy flag is read once so the spinner and the mode release agree. When configuration
		// turns off the toolbar indicator, the spinner keeps whatever visibility the layout gave
		// it.
		boolean syncOngoing = XmppConnectionState.getInstance().isBusy();
        Logger.logInfo(this, "updateToolbarProgress, syncOngoing: %s", syncOngoing);
		
		if (AppConfig.getInstance().isShowToolbarLoadingIndicator()) {
			this.syncProgressBar.setVisibility(syncOngoing ? View.VISIBLE : View.GONE);
		}
		
		// reset AppMode once all messages have been synced
		if (!syncOngoing) {
			AppModeManager.getInstance().release(AppModeManager.AppMode.MESSAGE_SYNC);
		}
	}
	/**
	 * Contextual toolbar for one selected row on the call log or messages tab; any other tab gets
	 * an empty menu. Item ids are ContextAction ordinals: onCreateActionMode adds them and
	 * onActionItemClicked decodes them with fromOrdinal, so both sides must use the same enum.
	 */
	private final class ActionModeCallback implements ActionMode.Callback {
		
		/**
		 * Set by actions that clear the fragment selection themselves, so onDestroyActionMode
		 * skips its own clearing. It starts false for each mode because every mode gets a new
		 * callback.
		 */
		private boolean actionHandled = false;

		@Override
		public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The tab is read when the mode starts, so the menu matches the list that supplied
			// selectedPosition.
			MainTab type = tabTypes.get(currentTab);
			
			switch (type) {
				case CALLLOGS:
					if (callLogsFragment != null && callLogsFragment.isAdded()) {
						MessageRecord log = callLogsFragment.getItem(selectedPosition);
						if (log != null) {
							// Call is offered only for a non-empty number that does not equal the
							// localized hidden-caller text. That text is a label, not a number
							// that can be dialled.
							if (ValueChecks.hasText(log.number)) {
								if (!ValueChecks.textEquals(log.number, getString(R.string.caller_number_hidden))) {
									menu.add(
											0, ContextAction.CALL_FROM_LOGS.ordinal(),
											0, getString(R.string.ab_action_call))
											.setIcon(IconResources.getActionModeIcon( "ab_call")).
											setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
								}
							}
							
							// add chat option
							ContactAddress addr = ContactStore.getInstance().findAddress(log);
							// The chat action needs a contact address that has a JID. Log rows
							// without one get only call and delete.
							if (addr != null && ValueChecks.hasText(addr.jid)) {
								menu.add(
                                        0, ContextAction.MESSAGE_FROM_LOGS.ordinal(),
                                        0, getString(R.string.ab_action_message_log))
                                        .setIcon(IconResources.getActionModeIcon("ab_chat"))
                                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
							}

							// Delete is offered for every non-null log row, including rows with a
							// hidden number.
							menu.add(
                                    0, ContextAction.DELETE_LOG.ordinal(),
                                    0, getString(R.string.ab_action_delete_log))
                                    .setIcon(IconResources.getActionModeIcon("ab_discard"))
                                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						}
					}
					break;
				case MESSAGES:
				    if (messagesFragment != null && messagesFragment.isAdded()) {
				        ChatMessage3 msg = messagesFragment.getItem(selectedPosition);
			            if (msg != null) {
				            // Room items go to DeleteRoomTask in the delete handler; contact and
				            // call actions appear only for one-to-one chats.
				            if (!msg.isGroupMessage()) {
				                ContactRecord attInfo = msg.getContactRecord();
				                if (attInfo != null && attInfo.isVisible()) {
				                    menu.add(
	                                        0, ContextAction.SHOW_CONTACT_DETAIL.ordinal(),
	                                        0, getString(R.string.edit_message_contact))
	                                        .setIcon(IconResources.getActionModeIcon("ab_person"))
	                                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				                }
				                
				                menu.add(
	                                    0, ContextAction.CALL_FROM_MESSAGES.ordinal(),
	                                    0, getString(R.string.edit_message_call))
	                                    .setIcon(IconResources.getActionModeIcon("ab_call"))
	                                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				            }
				            // Delete thread is added for room items and one-to-one items alike;
				            // the click handler chooses how to delete.
				            menu.add(
                                    0, ContextAction.DELETE_MESSAGE_THREAD.ordinal(),
                                    0, getString(R.string.ab_action_delete_message))
                                    .setIcon(IconResources.getActionModeIcon("ab_discard"))
                                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			            }
				    }
					break;
			}
			// Returning true starts the mode even when no item was found and the menu is empty.
			return true;
		}

		@Override
		public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework nothing changed; the menu built at creation
			// stays as it is.
			return false;
		}

		@Override
		public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Turns the item id back into the ContextAction that onCreateActionMode added.
			ContextAction action = ContextAction.fromOrdinal(item.getItemId());
			
			switch (action) {
				case MESSAGE_FROM_LOGS:
					if (callLogsFragment != null && callLogsFragment.isAdded()) {
						MessageRecord log = callLogsFragment.getItem(selectedPosition);
						if (log != null) {
							// The address is looked up again here rather than kept from menu
							// creation.
							ContactAddress addr = ContactStore.getInstance().findAddress(log);
							if (addr != null && ValueChecks.hasText(addr.jid)) {
								Intent intent = new Intent(MainPager.this, ChatActivity.class);
								intent.putExtra("destination_number", addr.jid);
								MainPager.this.startActivity(intent);
							}
						}
					}
					break;
				case CALL_FROM_LOGS:
				    try {
				        
				        if (callLogsFragment != null && callLogsFragment.isAdded()) {
				            MessageRecord msg = callLogsFragment.getItem(selectedPosition);
				            Intent intent = new Intent(MainPager.this, CallScreenActivity.class);
				            // When AppComponent reports that the number needs conversion, the
				            // dialled number is normalized and then formatted. The raw log number
				            // is still passed as the display number, so the call screen shows what
				            // the log showed.
				            String number = AppComponent.needsConversion(msg.number) ?
				            		NumberFormatter.format(NumberFormatter.normalize(msg.number), true) : msg.number;
				            intent.putExtra("extra_number_outgoing_call", number);
				            intent.putExtra("extra_display_number_outgoing_call", msg.number);
				            
					    	intent.putExtra("extra_name_outgoing_call", msg.displayName);
					    	intent.putExtra("extra_name_contact_id", msg.contactId);
					    	MainPager.this.startActivity(intent);
				        }
				    } catch (Exception ex) {
				    	ex.printStackTrace();
				    }
					break;
				case CALL_FROM_MESSAGES:
				    if (messagesFragment != null && messagesFragment.isAdded()) {
				    	ChatMessage3 msg = messagesFragment.getItem(selectedPosition);
                        // The selection is cleared here, before the call starts, and actionHandled
                        // is set so onDestroyActionMode does not clear it a second time.
                        messagesFragment.clearSelection();

                        if (msg != null && !msg.isGroupMessage()) {
                            ContactRecord attInfo = msg.getContactRecord();
                            ContactPhone myContact = msg.getContactPhone();
	                        Intent intent = new Intent(MainPager.this, CallScreenActivity.class);
	                        
	                        // With a phone entry, its formatted address is dialled and the display
	                        // number and name are passed along. Without one, the local part of the
	                        // sender JID (the part before '@') becomes the number, with no name
	                        // extras.
	                        if (myContact != null) {
	                            intent.putExtra("extra_number_outgoing_call", 
	                                            myContact.getFormattedAddress());
	                            intent.putExtra("extra_display_number_outgoing_call", 
	                                            myContact.getDisplayNumber());
	                            if (attInfo != null) {
	                                if (ValueChecks.hasText(attInfo.getDisplayName())) {
	                                    intent.putExtra("extra_name_outgoing_call", attInfo.getDisplayName());
	                                }
	                                
	                                intent.putExtra("extra_name_contact_id", attInfo.sourceType);
	                            }
	                        } else {
	                            intent.putExtra("extra_number_outgoing_call", JidUtils.getLocalPart(msg.getSenderJid()));
	                        }
	                        
	                        MainPager.this.startActivity(intent);
	                    }
				    }
				    actionHandled = true;
				    break;
				case SHOW_CONTACT_DETAIL:
                    if (messagesFragment != null && messagesFragment.isAdded()) {
                        ChatMessage3 msg = messagesFragment.getItem(selectedPosition);
                        messagesFragment.clearSelection();

                        if (msg != null) {
                            ContactRecord attInfo = msg.getContactRecord();
                            if (attInfo != null) {
                                // The dialog wrapper can return null, in which case nothing is
                                // shown.
                                Dialog2 dialog = new ContactDetailDialog(MainPager.this, attInfo).getDialog();
                                if (dialog != null) {
                                    dialog.show();
                                }
                            }
                        }
                    }
                    actionHandled = true;
                    break;
				case DELETE_LOG:
				    if (callLogsFragment != null && callLogsFragment.isAdded()) {
						MessageRecord selectedItem = callLogsFragment.getItem(selectedPosition);
						// The delete runs on the thread pool. This case does not set
						// actionHandled, so onDestroyActionMode clears the log selection after the
						// mode finishes; the same holds for the other call log actions.
						AsyncTaskExecutor.executeOnThreadPool(new DeleteHistoryEntryTask(selectedItem), new Void[0]);
					}
					break;
				case DELETE_MESSAGE_THREAD:
				    if (messagesFragment != null && messagesFragment.isAdded()) {
				        messagesFragment.clearSelection();
				        ChatMessage3 msg = messagesFragment.getItem(selectedPosition);
				        if (msg != null) {
				            // Room items are removed through DeleteRoomTask in
				            // the background; the others have their thread deleted directly, then
				            // a message overview query is posted so counts refresh.
				            if (msg.isGroupMessage()) {
				                // The false flag is passed through to DeleteRoomTask unchanged;
				                // the room deletion runs off the main thread.
				                AsyncTaskExecutor.executeOnThreadPool(new DeleteRoomTask(MainPager.this, msg.getChatJid(), false), new Void[0]);
				            } else {
				            	MessageStore.deleteMessagesForJid(MainPager.this, msg.getChatJid());
                                // update message count
                                EventBus.getDefault().post(
                                        new QueryDatabaseMessageOverview().from(this));
				            }
				        }
	                }
				    
				    actionHandled = true;
				    break;
			}
			
			// Every action, handled or not, ends the mode here, which in turn runs
			// onDestroyActionMode.
			mode.finish();
			return true;
		}

		@Override
		public final void onDestroyActionMode(ActionMode mode) {
			
			// Clears the selection when the mode ends without a self-clearing action: after a call
			// log action, a back press or a page switch. The tab is read again at this point.
			if(!actionHandled) {
				MainTab type = tabTypes.get(currentTab);
				switch (type) {
					case CALLLOGS:
					    if (callLogsFragment != null && callLogsFragment.isAdded()) {
							callLogsFragment.clearSelection();
						}
						break;
					case MESSAGES:
						if (messagesFragment != null && messagesFragment.isAdded()) {
						    messagesFragment.clearSelection();
						}
						break;
				}
			}
		}
	}
	
	/**
	 * Supplies one image button per tab to the tab strip. onCreate creates it only when there is
	 * more than one tab and hides the strip otherwise.
	 */
	final class TabsAdapter implements EmojiTabProvider {

		@Override
		public final View createTab(int position) {
			final ViewPagerTabImageButton nextTabButton = (ViewPagerTabImageButton) 
					getLayoutInflater().inflate(R.layout.tab_fixed_pager, null);
			
			// Guards against a position past the end of the icon list. Icons are added together
			// with tab types, so for positions inside tabTypes an icon is present.
			if (position < tabIcons.size()) {
				nextTabButton.setImageDrawable(tabIcons.get(position));
			}

			// Set the color for the selected state
			nextTabButton.setLineColorSelected(
                            ContextCompat.getColor(MainPager.this, 
                                    R.color.tab_selected_state_color));
			return nextTabButton;
		}
	}
	
	/**
	 * Maps each pager position to its tab type and hands out one cached fragment per type.
	 */
	final class PagerAdapter extends FragmentPagerAdapter implements View.OnClickListener {
		PagerAdapter(FragmentManager fm) {
			// With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the fragment of the visible page
			// reaches the resumed state. Neighbours kept alive by the offscreen limit stay at
			// started.
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}
		
		@Override
		@NonNull
		public final Fragment getItem(int position) {
			// The framework calls this only for positions that have no fragment yet. The activity
			// fields make later calls reuse the same object and let the activity reach it
			// directly. setRetainInstance keeps each fragment through configuration changes. The
			// default branch covers CONTACTS and any other tab type.
			MainTab type = tabTypes.get(position);
			switch (type) {
				case CALLLOGS:
				    if (callLogsFragment == null) {
				        callLogsFragment = new LogsFragment();
				        callLogsFragment.setRetainInstance(true);
				    }
					return callLogsFragment;
				case MESSAGES:
                    if (messagesFragment == null) {
                        messagesFragment = new MessagesFragment();
                        messagesFragment.setRetainInstance(true);
                    }
                    return messagesFragment;
				case SETTINGS:
                    if (settingsFragment == null) {
                        settingsFragment = new SettingsFragment();
                        settingsFragment.setRetainInstance(true);
                    }
				    return settingsFragment;
				default:
				    if (contactsFragment == null) {
				        contactsFragment = new ContactsFragment();
				        contactsFragment.setRetainInstance(true);
				    }
					return contactsFragment;
			}
		}
		
		@Override
		public final int getCount() {
			// The page count follows the configured tab list, so a hidden tab gets no page.
			return tabTypes.size();
		}

        @Override
        public final void onClick(View v) {
        }
	}
	
	/* Handle input in searchbar, other methods in this class */
    @Override
    public void afterTextChanged(Editable s) {
    	// Each edit re-filters the current tab with the whole field text, which is why the before
    	// and on-change hooks are left empty. The watcher is attached to the search field when the
    	// search item expands.
    	applySearchFilter(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
    private void collapseSearchView() {
        if (isSearchExpanded()) {
            // Collapsing fires the collapse listener set in onCreateOptionsMenu, which empties the
            // field, clears the filter and rebuilds the menu.
            this.searchMenuItem.collapseActionView();
        }
    }
    
    private boolean isSearchExpanded() {
        return this.searchMenuItem != null && 
                this.searchMenuItem.isActionViewExpanded();
    }
    
    private void applySearchFilter(String query) {
        // Sends a query to the list of the current tab; null clears the filter. The settings tab
        // matches no case and nothing happens.
        MainTab type = tabTypes.get(currentTab);
        
        switch (type) {
            case CALLLOGS:
                filterCallLogs(query);
                break;
            case MESSAGES:
                filterMessages(query);
                break;
            case CONTACTS:
                filterContacts(query);
                break;
        }
    }

    private void filterContacts(String filter) {
        if (this.contactsFragment != null && this.contactsFragment.isAdded()) {
            // The filter is not applied here. It goes out as an update event that the fragment
            // reloads with, and only while the fragment is attached.
            EventBroadcaster.postContactsUpdateFor(this, filter);
        }
    }

    private void filterMessages(String filter) {
        if (this.messagesFragment != null && this.messagesFragment.isAdded()) {
            EventBroadcaster.postMessageOverviewUpdateFor(this, filter);
        }
    }
	
    private void filterCallLogs(String filter) {
        if (this.callLogsFragment != null && this.callLogsFragment.isAdded()) {
            EventBroadcaster.postLogUpdateFor(this, filter);
        }
    }
    
    public void onEventMainThread(UpdateMessageOverview event) {
    	// update unread marker on tab
    	ChatMessageStore.getInstance();
    	// For example, 12 unread gives "12", 250 gives "99+" and 0 hides the badge.
    	int totalUnreadMessages = ChatMessageStore.getTotalCount();
		if (totalUnreadMessages > 0) {
			String unreadMessageMarker = 
					totalUnreadMessages < 100 
						? String.valueOf(totalUnreadMessages) : "99+";
			
			this.tabsView.showTabBadge(tabTypes.indexOf(MainTab.MESSAGES),
					unreadMessageMarker);
		} else {
			this.tabsView.hideTabBadge(tabTypes.indexOf(MainTab.MESSAGES));
		}
    	
    	// update ContextMenu
    	if (tabTypes.get(currentTab) == MainTab.MESSAGES) {
            // The mark-as-read entry depends on the unread count, so the menu of the messages tab
            // is rebuilt. This is skipped while search is open, because a rebuild inflates a fresh
            // search field that would replace the open one.
            if (!isSearchExpanded()) {
                supportInvalidateOptionsMenu();
            }
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters here. tabTypes must be complete before the pager adapter and tab strip
		// read it, and the slide controller must exist before handleIntentExtras selects the first
		// page. Billing binding and the changelog dialog come last.
		setContentView(R.layout.activity_mainpager);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar)); // Attaching the layout to the toolbar object
        syncProgressBar = (ProgressBar) findViewById(R.id.toolbarProgress);
        
        
        // A missing network only shows a dialog; start-up goes on.
        if (!DeviceUtils.isNetworkConnected(this)) {
        	Dialog2 dialog = new NetworkErrorDialog(this).getDialog();
            if (dialog != null) {
                dialog.show();
            }
        }
        
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // Check runtime permissions - Contacts and storage
        boolean hasContactPermission = ActivityHelper.hasPermission(this, Manifest.permission.READ_CONTACTS);
        boolean hasStoragePermission = ActivityHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean supportsFileAttachments = AppConfig.getInstance().isEnableChatAttachments();
        
        
    	if (!hasContactPermission && !hasStoragePermission && supportsFileAttachments) {
    		// The flag is written before the dialog shows, so the explanatory dialog is not
    		// offered again on the next launch even if it is dismissed.
    		if (!preferences.getBoolean("prefs_contact_storage_permission_rationale_shown", false)) {
            	// save state
            	preferences.edit()
        			.putBoolean("prefs_contact_storage_permission_rationale_shown", true)
        			.apply();
            	
            	Dialog2 dialog = 
                        new PermissionDialog2(
                                this, getString(R.string.dialog_ask_contact_storage_permission_text,
                                            "Acme Dialer"), 
                                new String[]{
                                        Manifest.permission.READ_CONTACTS,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                RequestCode.ASK_CONTACT_STORAGE_PERMISSION
                                ).getDialog();
                
	            if (dialog != null) {
	                dialog.show();
	            }
            } else {
            	ActivityHelper.requestPermissions(
                        this, new String[]{
                        	Manifest.permission.READ_CONTACTS,
                        	Manifest.permission.WRITE_EXTERNAL_STORAGE},
                RequestCode.ASK_CONTACTS_PERMISSION);
            }
    	} else if (!hasContactPermission) {
    		// If Contacts permission not granted, ask permission
            if (!preferences.getBoolean("prefs_contact_permission_rationale_shown", false)) {
            	// save state
            	preferences.edit()
        			.putBoolean("prefs_contact_permission_rationale_shown", true)
        			.apply();
            	
            	Dialog2 dialog = 
                        new PermissionDialog2(
                                this, getString(R.string.dialog_ask_contact_permission_text,
                                            "Acme Dialer"), 
                                new String[] {Manifest.permission.READ_CONTACTS},
                                RequestCode.ASK_CONTACTS_PERMISSION
                                ).getDialog();
                
	            if (dialog != null) {
	                dialog.show();
	            }
	        } else {
	            ActivityHelper.requestPermissions(
	                        this, new String[] {Manifest.permission.READ_CONTACTS},
	                                            RequestCode.ASK_CONTACTS_PERMISSION);
	        }
    	} else if (!hasStoragePermission && supportsFileAttachments) {
    		if (!preferences.getBoolean("prefs_storage_permission_rationale_shown", false)) {
            	// save state
            	preferences.edit()
        			.putBoolean("prefs_storage_permission_rationale_shown", true)
        			.apply();
            	
            	Dialog2 dialog = 
                        new PermissionDialog2(
                                this, getString(R.string.dialog_ask_storage_permission_text,
                                            "Acme Dialer"), 
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                RequestCode.ASK_STORAGE_PERMISSION
                                ).getDialog();
                
	            if (dialog != null) {
	                dialog.show();
	            }
	        } else {
	            ActivityHelper.requestPermissions(
	                    this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                                RequestCode.ASK_STORAGE_PERMISSION);
	        }
	    }
    	
    	// prepare icons for tabs
        final int lightColor = 
		        ContextCompat.getColor(this, 
		                        R.color.tab_default_state_color);
		final int darkColor = 
		        ContextCompat.getColor(this, 
		                        R.color.tab_selected_state_color);
        // Read before the tab setup and before binding, so the connection callback sees the
        // configured value.
        billingEnabled = getResources().getBoolean(R.bool.billing_use_in_app);
        
        // create List of MainTabs
        if (AppConfig.getInstance().getBooleanById(R.bool.show_calllog_tab)) {
        	tabTypes.add(MainTab.CALLLOGS);
        	tabIcons.add(
        			ThemeDrawables.getInstance()
        				.createTintedSelector(
        						ContextCompat.getDrawable(this, R.drawable.tab_calllog), lightColor, darkColor));
        }
        if (AppConfig.getInstance().getBooleanById(R.bool.show_contacts_tab)) {
        	tabTypes.add(MainTab.CONTACTS);
        	tabIcons.add(
        			ThemeDrawables.getInstance()
                                .createTintedSelector(
                                        ContextCompat.getDrawable(this, R.drawable.tab_contacts), lightColor, darkColor));
        }
        if (AppConfig.getInstance().getBooleanById(R.bool.show_message_tab)) {
        	tabTypes.add(MainTab.MESSAGES);
        	tabIcons.add(
        			ThemeDrawables.getInstance()
                                .createTintedSelector(
                                        ContextCompat.getDrawable(this, R.drawable.tab_chat), lightColor, darkColor));
        }
        if (AppConfig.getInstance().isShowSettingsTab()) {
        	tabTypes.add(MainTab.SETTINGS);
        	tabIcons.add(
        			ThemeDrawables.getInstance()
                                .createTintedSelector(
                                        ContextCompat.getDrawable(this, R.drawable.tab_settings), lightColor, darkColor));
        }
    
        
        this.listPositionStore = ListPositionStore.SingletonHolder.instance;
        // The position store reads this activity's default preferences through a static field, so
        // the last activity to set it wins.
        ListPositionStore.preferences = this.preferences;
        
        Bundle extras = getIntent().getExtras();
        // Without extras, notificationType keeps its EXCEPTION default. handleIntentExtras is then
        // called with null, and that branch never touches the bundle.
        if(extras != null) {
            notificationType = NotificationAction.fromOrdinal(
                    extras.getInt("extra_notification_type",
                            NotificationAction.EXCEPTION.ordinal()));
        }
        
        // initialise viewpager
        this.fragmentManager = getSupportFragmentManager();
        this.pagerAdapter = new PagerAdapter(fragmentManager);
        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        this.viewPager.setAdapter(this.pagerAdapter);
        
        // keep 3 pages on either side in memory
        this.viewPager.setOffscreenPageLimit(3);
        // The activity registers as page listener here, before tabSlideController is created
        // further down; that is why the page callbacks check it for null.
        this.viewPager.setPageMargin(0);
        this.viewPager.addOnPageChangeListener(this);
        
        // initialise tab strip
        this.tabsView = (FixedTabsView) findViewById(R.id.tab_mainpager);
        // With a single tab the strip is hidden and no tabs adapter is created.
        if (tabTypes.size() > 1) {
        	// Handle Tabpager stuff
            // set tabviewpageradapter and connect
	        this.tabsAdapter = new TabsAdapter();
	        this.tabsView.setAdapter(this.tabsAdapter);
        
	        // connect tabstrip with viewpager
	        this.tabsView.setViewPager(this.viewPager);
        } else {
        	this.tabsView.setVisibility(View.GONE);
        }

        // Initialise controller that manages the calllog tab,
        // must be created before handleIntentExtras, which uses it
        this.tabSlideController = new TabSlideController(this, tabTypes);
        
        // disable homebutton in toolbar, do some extra
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
        	setToolbarTitle(R.string.app_name);
            ab.setDisplayHomeAsUpEnabled(false);
        
            if (AppConfig.getInstance().isShowActionbarAppIcon()) {
    			ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayUseLogoEnabled(true);
            }
        }
        
        // Current tab we start with
        handleIntentExtras(extras);
        
        // check if play services are good
        if (preferences.getInt("prefs_google_play_service_error", 0) != 0) {
        	dlgPlayServicesError = GoogleApiAvailability.getInstance().getErrorDialog(this,
					this.preferences.getInt("prefs_google_play_service_error", 0),
					REQUEST_GOOGLE_PLAY_SERVICE);
        	dlgPlayServicesError.show();
        }
        
        // connect in-app-billing-service 
        if (billingEnabled) {
        	Logger.logVerbose(this, "Starting Google Play Billing Service");
	        // The bind intent uses the billing service action and is limited to the Play Store
	        // package. BIND_AUTO_CREATE starts the service if needed, and the result arrives later
	        // in billingConnection.
	        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        serviceIntent.setPackage("com.android.vending");
	        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The changelog dialog is shown only when the update manager reports that an update is
        // needed; a null dialog is skipped.
        if (AppUpdateManager.getInstance().isUpdateNeeded()) {
        	Dialog2 dialog = new ChangelogDialog(this).getDialog();
            if (dialog != null) {
                dialog.show();
            }
        }
	}

    // Handle extras and notificationType
    @Override
    public void onNewIntent(Intent intent) {
        // A new intent for the running activity repeats tab selection and forwarding only when it
        // carries extras. Without extras, the screen and notificationType stay as they were.
        if(intent != null && intent.getExtras() != null) {
            notificationType = NotificationAction.fromOrdinal(
                    intent.getExtras().getInt("extra_notification_type",
                            NotificationAction.EXCEPTION.ordinal()));
            
            handleIntentExtras(intent.getExtras());
        }
        
        super.onNewIntent(intent);
    }
    
    private void handleIntentExtras(Bundle extras) {
        // Chooses the starting tab from notificationType. For chat, group chat and call launches
        // it also starts the target activity with the current bundle, while CALL_LOG only switches
        // the tab. The chosen index is applied to the pager and the slide controller at the end.
        Logger.logInfo(this, "MainPager started with Extras, notificationType: %s", notificationType);
        
        switch (notificationType) {
	        case CHAT:
	        	// indexOf yields -1 when the MESSAGES tab is hidden by configuration; that value
	        	// is replaced with 0 after this switch, before it reaches setCurrentItem.
	        	currentTab = tabTypes.indexOf(MainTab.MESSAGES);
		    	Intent msgIntent = new Intent(
		    			MainPager.this, 
		    			ChatActivity.class);
		    	// The chat screen is given the extras of the intent being handled.
		    	msgIntent.putExtras(extras);
		    	MainPager.this.startActivity(msgIntent);
		    	break;
	        case GROUP_CHAT:
	        	currentTab = tabTypes.indexOf(MainTab.MESSAGES);
		    	Intent groupIntent = new Intent(
		    			MainPager.this, 
		    			GroupChatActivity.class);
		    	groupIntent.putExtras(extras);
		    	MainPager.this.startActivity(groupIntent);
		    	break;
	        case START_CALL:
	        	currentTab = tabTypes.indexOf(MainTab.CALLLOGS);
		    	Intent callIntent = new Intent(
		    			MainPager.this, 
		    			CallScreenActivity.class);
		    	callIntent.putExtras(extras);
		    	MainPager.this.startActivity(callIntent);
		    	break;
	        case CALL_LOG:
	        	currentTab = tabTypes.indexOf(MainTab.CALLLOGS);
		    	break;
	        case INCOMING_CALL:
	            // The number is read before the timer is built so that onFinish can look up the
	            // caller if no call starts.
	            final String callNumber = extras.getString("extra_incoming_call_number", null);
	        	currentTab = tabTypes.indexOf(MainTab.CALLLOGS);
	        	incomingCall = true;
	        	
	            this.incomingCallDialog = new IncomingCallDialog(this).getDialog();
	            if (incomingCallDialog != null) {
	                incomingCallDialog.show();
	            }
	            
	            // safety: close the app if the incoming call never arrives
              	CountDownTimer incomingCallTimer = new CountDownTimer(45000L, 1000L) {
					@Override
					public final void onTick(long millisUntilFinished) {
						Logger.logInfo(this, "INCOMING_CALL_TIMER remaining secs: %d", (millisUntilFinished / 1000L));
						if (CallRegistry.getInstance().countActive() > 0) {
							Logger.logInfo(this, "Cancelling INCOMING_CALL_TIMER because Call is now in progress!");
							this.cancel();
						}
					}

					@Override
					public final void onFinish() {
						// Checked again at the end because a call can start between the last tick
						// and the finish.
						if (CallRegistry.getInstance().countActive() == 0) {
							Logger.logInfo(this, "Closing App because INCOMING_CALL_TIMER has run out!");
							AccountManager2.getInstance();
							AccountManager2.setPending(false);
							
							// create callerInfo
							CallerInfo callerInfo = CallerInfo.lookup(MainPager.this.getApplicationContext(), callNumber);
							
							// missed call notification
							AsyncTaskExecutor.executeTask(new MissedCallNotifier(callerInfo), new Void[0]);
							
							// history logs
							AsyncTaskExecutor.executeTask(new CallLogTask(callerInfo), new Void[0]);

							MainPager.this.setResult(AppEvent.FINISH_APP.ordinal());
							MainPager.this.finish();
						}
					}
              	};
              	
              	incomingCallTimer.start();
	    		break;
            case EXCEPTION:
            default:
                // Start with last selected tab or default (contacts)
                currentTab = this.preferences.getInt("current_tab",
                        tabTypes.indexOf(MainTab.CONTACTS));
                if(currentTab == -1) {
                	currentTab = 0;
                }
                break;
        }
        
        // Catches the -1 from the other branches. A chat launch with the messages tab switched
        // off, for example, lands on the first tab.
        if (currentTab == -1) {
            currentTab = 0;
        }
        
        // show view at given tab
        viewPager.setCurrentItem(currentTab);
        
        // Notify the slideController of current tab
        this.tabSlideController.selectPage(currentTab);
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
    	    case REQUEST_GOOGLE_PLAY_SERVICE:
    	    	// Cancels the error dialog only if it still exists and is showing.
    	    	if (dlgPlayServicesError != null && 
	                    dlgPlayServicesError.isShowing()) {
    	    		dlgPlayServicesError.cancel();
	            }
    	    	break;
    	    case REQUEST_PURCHASE:
    	    	// a bought item goes to the receipt check, which consumes it once the server accepts it
    	    	if (resultCode == RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", -1) == 0) {
    	    		InAppPurchase purchase = new InAppPurchase();
    	    		// The purchase data and signature strings are copied into the purchase object
    	    		// unchanged.
    	    		purchase.purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    	    		purchase.dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    	    		AsyncTaskExecutor.executeOnThreadPool(new PurchaseQueryTask(purchase));
    	    	} else {
    	    		Toast.makeText(this, getText(R.string.purchase_failure), Toast.LENGTH_LONG).show();
    	    	}
    	    	break;
	    }
		// super runs for every request code, so fragments still receive their own results.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Same three-case permission check as in onCreate, with the same preference flags, dialogs and
	 * request codes.
	 */
	private void requestMissingPermissions() {
		
		boolean hasContactPermission = ActivityHelper.hasPermission(this, Manifest.permission.READ_CONTACTS);
        boolean hasStoragePermission = ActivityHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean supportsFileAttachments = AppConfig.getInstance().isEnableChatAttachments();
        
    	if (!hasContactPermission && !hasStoragePermission && supportsFileAttachments) {
    		if (!preferences.getBoolean("prefs_contact_storage_permission_rationale_shown", false)) {
            	// save state
            	preferences.edit()
        			.putBoolean("prefs_contact_storage_permission_rationale_shown", true)
        			.apply();
            	
            	Dialog2 dialog = 
                        new PermissionDialog2(
                                this, getString(R.string.dialog_ask_contact_storage_permission_text,
                                            "Acme Dialer"), 
                                new String[]{
                                        Manifest.permission.READ_CONTACTS,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                RequestCode.ASK_CONTACT_STORAGE_PERMISSION
                                ).getDialog();
                
	            if (dialog != null) {
	                dialog.show();
	            }
            } else {
            	ActivityHelper.requestPermissions(
                        this, new String[]{
                        	Manifest.permission.READ_CONTACTS,
                        	Manifest.permission.WRITE_EXTERNAL_STORAGE},
                RequestCode.ASK_CONTACTS_PERMISSION);
            }
    	} else if (!hasContactPermission) {
    		// If Contacts permission not granted, ask permission
            if (!preferences.getBoolean("prefs_contact_permission_rationale_shown", false)) {
            	// save state
            	preferences.edit()
        			.putBoolean("prefs_contact_permission_rationale_shown", true)
        			.apply();
            	
            	Dialog2 dialog = 
                        new PermissionDialog2(
                                this, getString(R.string.dialog_ask_contact_permission_text,
                                            "Acme Dialer"), 
                                new String[] {Manifest.permission.READ_CONTACTS},
                                RequestCode.ASK_CONTACTS_PERMISSION
                                ).getDialog();
                
	            if (dialog != null) {
	                dialog.show();
	            }
	        } else {
	            ActivityHelper.requestPermissions(
	                        this, new String[] {Manifest.permission.READ_CONTACTS},
	                                            RequestCode.ASK_CONTACTS_PERMISSION);
	        }
    	} else if (!hasStoragePermission && supportsFileAttachments) {
    		if (!preferences.getBoolean("prefs_storage_permission_rationale_shown", false)) {
            	// save state
            	preferences.edit()
        			.putBoolean("prefs_storage_permission_rationale_shown", true)
        			.apply();
            	
            	Dialog2 dialog = 
                        new PermissionDialog2(
                                this, getString(R.string.dialog_ask_storage_permission_text,
                                            "Acme Dialer"), 
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                RequestCode.ASK_STORAGE_PERMISSION
                                ).getDialog();
                
	            if (dialog != null) {
	                dialog.show();
	            }
	        } else {
	            ActivityHelper.requestPermissions(
	                    this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                                RequestCode.ASK_STORAGE_PERMISSION);
	        }
	    }
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // super runs first so fragments and the base activity see the result as well.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Turns the int back into the RequestCode passed when the permission was requested.
        RequestCode request = RequestCode.fromOrdinal(requestCode);
        // If request is cancelled, the result arrays are empty.
        boolean permissionGranted = grantResults.length > 0 && 
                grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Logger.logInfo(this, "onRequestPermissionsResult: %s, permissionGranted: %b", request, permissionGranted); 
        
        // A grant starts a contact sync for requests that include contacts and resets file storage
        // for requests that include storage. A denial is only logged.
        switch (request) {
            case ASK_CONTACT_STORAGE_PERMISSION:
            	if (permissionGranted) {
                	Toast.makeText(this, 
                            getString(R.string.toast_permission_contact_storage_granted), 
                            Toast.LENGTH_LONG).show();
                	
            		// reset FileStorage now that storage access is granted
                	FileStorage.getInstance().reset();
                	
                	// start contact sync
                	startContactSync();
            	}
                break;
            case ASK_CONTACTS_PERMISSION:
                if (permissionGranted) {
                	// start contact sync
                    startContactSync();

                    Toast.makeText(this, 
                            getString(R.string.toast_permission_contacts_granted), 
                            Toast.LENGTH_LONG).show();
                }
                break;
            case ASK_STORAGE_PERMISSION:
                if (permissionGranted) {
                    Toast.makeText(this, 
                            getString(R.string.toast_permission_storage_granted), 
                            Toast.LENGTH_LONG).show();
                    // reset FileStorage now that storage access is granted
                	FileStorage.getInstance().reset();
                }
                break;
            default:
            	break;
        }
    }

	private void startContactSync() {
    	// The sync event is posted only when logged in; the progress update runs either way and
    	// clears the message-sync mode if nothing is busy.
    	if (XmppConnectionState.getInstance().status.isLoggedIn()) {
            EventBus.getDefault().post(
                    new ServiceEvent(ServiceEvent.Action.SYNC_CONTACTS_START)
                            .from(this));
    	}

		updateSyncProgress();
	}
	
	/* EventHandler */
    public void onEventMainThread(String event) {
    	// Finishing and then starting the same intent replaces this instance with a new one, which
    	// builds its tabs and configuration again.
    	if (event.equals("restart_this_activity")) {
			finish();
			startActivity(getIntent());
		}
    }
    
    /**
     * Repeats the pager, tab strip, slide controller and toolbar setup from onCreate. tabTypes
     * must already be filled, because the adapter and the controller read it.
     */
    private void initViewPager() {
    	// initialise viewpager
        this.fragmentManager = getSupportFragmentManager();
        this.pagerAdapter = new PagerAdapter(fragmentManager);
        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        this.viewPager.setAdapter(this.pagerAdapter);
        
        // keep 3 pages on either side in memory
        this.viewPager.setOffscreenPageLimit(3);
        this.viewPager.setPageMargin(0);
        this.viewPager.addOnPageChangeListener(this);
        
        // initialise tab strip
        this.tabsView = (FixedTabsView) findViewById(R.id.tab_mainpager);
        if (tabTypes.size() > 1) {
        	// Handle Tabpager stuff
            // set tabviewpageradapter and connect
	        this.tabsAdapter = new TabsAdapter();
	        this.tabsView.setAdapter(this.tabsAdapter);
        
	        // connect tabstrip with viewpager
	        this.tabsView.setViewPager(this.viewPager);
        } else {
        	this.tabsView.setVisibility(View.GONE);
        }

        // Initialise controller that manages the calllog tab
        this.tabSlideController = new TabSlideController(this, tabTypes);
        
        // disable homebutton in toolbar, do some extra
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
        	setToolbarTitle(R.string.app_name);
            ab.setDisplayHomeAsUpEnabled(false);
        
            if (AppConfig.getInstance().isShowActionbarAppIcon()) {
    			ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayUseLogoEnabled(true);
            }
        }
    }
    
    @Override
	public void onStart() {
		super.onStart();
	}

    @Override
	public void onStop() {
		super.onStop();
	}

    @Override
	public void onResume() {
	    super.onResume();
	    
	    // An active call brings the call screen forward. REORDER_TO_FRONT reuses an instance
	    // already in the task instead of stacking a new one.
	    if (CallRegistry.getInstance().countActive() > 0) {
	        Logger.logInfo(this, "Starting CallScreenActivity because of INCOMING_CALL!");
	        Intent intent = new Intent(MainPager.this, CallScreenActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
	    }
	    
		// mark startup as done shortly after the first resume
		if (!startupDone) {
			// A single 500 ms timer whose onFinish sets startupDone. Each resume before it fires
			// starts another timer, because the flag is still false.
			CountDownTimer startupTimer = new CountDownTimer(500L, 500L) {
				@Override
				public final void onTick(long millisUntilFinished) {}
	
				@Override
				public final void onFinish() {
					startupDone = true;
					this.cancel();
				}
			};
			
			startupTimer.start();
		}

		// close App if we were listening to an INCOMING_CALL, but have not received one
        if (notificationType == NotificationAction.INCOMING_CALL && 
                pausedOnce && 
                CallRegistry.getInstance().countActive() == 0) {
            Logger.logInfo(this, "Ending App because INCOMING_CALL has finished!");
            setResult(AppEvent.FINISH_APP.ordinal());
			finish();
        }
        
        if (this.tabSlideController != null) {
        	// The controller is told the current page again because the page may have changed
        	// while paused.
        	this.tabSlideController.selectPage(currentTab);
        }

        // start the contact sync requested while creating a contact
	    if (contactSyncPending) {
	        contactSyncPending = false;
	        
	        EventBus.getDefault().post(
                    new ServiceEvent(ServiceEvent.Action.SYNC_CONTACTS_START)
                            .from(this));
	    }
	    
	    // The badge and spinner are refreshed because events may have been missed while paused,
	    // and the menu is rebuilt for the current tab.
	    updateSyncProgress();
	    updateCallLogsBadge();
	    supportInvalidateOptionsMenu();
	}

	@Override
    public void onPause() {
        super.onPause();
        // The index saved here is restored by the EXCEPTION branch of handleIntentExtras on the
        // next launch without a notification type.
        this.preferences.edit().putInt("current_tab", currentTab).apply();
        
        // Cancels the incoming-call dialog only if it still exists and is showing.
        if (this.incomingCallDialog != null && this.incomingCallDialog.isShowing()) {
            this.incomingCallDialog.cancel();
        }
        
        collapseSearchView();
        // Set last, after the tab is saved; onResume and onPageSelected read it.
        pausedOnce = true;
	}
	
	@Override
	public void onBackPressed() {
		// The FINISH_APP result is set before the default back handling finishes the activity.
		setResult(AppEvent.FINISH_APP.ordinal());
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so the flag is false again once this instance is destroyed.
		startupDone = false;
		
		// release billing resources
		if (billingEnabled && billingService != null) {
            unbindService(billingConnection);
        }
	}
	
	/* search handlers */
	private boolean onSearchAction(EditText target, TextView v, int actionId, KeyEvent event) {
        // The keyboard search key only hides the keyboard and consumes the action. Filtering
        // already happened on each text change.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        	UiUtils.hideKeyboardFromView(getApplicationContext(), target);
            return true;
        }
        return false;
    }
     
	/* MenuHandler */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		// With three tabs, indexes 0 to 2 pass. An index of 3 or -1 returns false and no menu is
		// shown.
		if (!(currentTab >= 0 && currentTab <= tabTypes.size() - 1)) {
            return false;
        }
        
	    MainTab type = tabTypes.get(currentTab);
	    
	    // Add 'search' menu item
        switch (type) {
            case CALLLOGS:
            case CONTACTS:
            case MESSAGES: {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                	final RelativeLayout searchLayout = (RelativeLayout) 
                			inflater.inflate(R.layout.action_bar_search_white, null);
                	final EditText target = 
                		(EditText) searchLayout.findViewById(R.id.etSearch);
                	
                	target.setOnEditorActionListener(
                            new TextView.OnEditorActionListener() {

                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    return MainPager.this.onSearchAction(target, v, actionId, event);
                                }
                            });

                    // On every list tab the search item uses the SEARCH_CONTACT ordinal as its id.
                    // COLLAPSE_ACTION_VIEW lets it expand into the inflated search layout.
                    menu.add(Menu.NONE, Page.SEARCH_CONTACT.ordinal(), Menu.NONE, R.string.ab_search)
                            .setActionView(searchLayout)
                            .setIcon(IconResources.getActionBarIcon("ab_search"))
                            .setShowAsAction(
                                    MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                    // The search item is the first one added to this fresh menu, so index 0 finds
                    // it.
                    this.searchMenuItem = menu.getItem(0);
                    
                    MenuItem.OnActionExpandListener expandListener = new MenuItem.OnActionExpandListener() {
								
								@Override
								public final boolean onMenuItemActionCollapse(MenuItem item) {
									// do something when collapsing	
									target.setText("");
									// Collapsing resets the filter with null, hides the keyboard,
									// rebuilds the menu (bringing back the overflow removed on
									// expand) and resets the slide controller.
									applySearchFilter(null);
									UiUtils.hideKeyboardFromView(getApplicationContext(), target);
									supportInvalidateOptionsMenu();
									tabSlideController.reset();
									return true;
								}
								
								@Override
								public final boolean onMenuItemActionExpand(MenuItem item) {
									// do something when expanding
									target.addTextChangedListener(MainPager.this);
									// Group 113 is the overflow submenu added below. Expanding
									// search removes it until the collapse rebuilds the menu.
									menu.removeGroup(113);
									// The slide controller stays off while searching; the collapse
									// listener calls reset() on it.
									tabSlideController.setEnabled(false);
                                    InputMethodManager imm = (InputMethodManager) 
                                            getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if (imm != null) {
                                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                    }
                                    target.requestFocus();
                                    
									return true;
								}
							};
                    this.searchMenuItem.setOnActionExpandListener(expandListener);
                }
            }
            break;
        }
	    
	    // Add 'settings' menu item
	    if (type != MainTab.SETTINGS) {
	        SubMenu settingsMenu = 
	                menu.addSubMenu(113, Page.OVERFLOW_MENU.ordinal(), Menu.NONE,
	                                            getString(R.string.settings_menu));
	        
	        switch (type) {
	            case CALLLOGS:
	                // Add options for the calllog
	            	ActivityHelper.addLogFilterMenu(settingsMenu, this, this.preferences);
	            	
	            	// Add "Clear Log" option when logs exist
	            	if (callLogsFragment != null && 
    	            		!callLogsFragment.adapter.isEmpty()) {
    	            	settingsMenu.add(
    	                    Menu.NONE, Page.DELETE_ALL_LOGS.ordinal(), Menu.NONE, R.string.ab_action_delete_logs)
    	                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	            }
	                break;
	            case CONTACTS:
	                // Add options for the contacts
	            	ActivityHelper.addContactFilterMenu(settingsMenu, this, this.preferences);
	            	
	            	settingsMenu.add(
                        Menu.NONE, Page.CREATE_CONTACT.ordinal(), Menu.NONE, R.string.ab_action_contact)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                break;
	            case MESSAGES:
	            	settingsMenu.add(
                            Menu.NONE, Page.NEW_CHAT.ordinal(), Menu.NONE, R.string.ab_action_message)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	settingsMenu.add(
                            Menu.NONE, Page.NEW_GROUP_CHAT.ordinal(), Menu.NONE, R.string.ab_new_group)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	
	            	// add 'Join open public chatrooms'
	            	if (AppConfig.getInstance().getBooleanById(R.bool.xmpp_show_join_public_room)) {
	            		settingsMenu.add(
                            Menu.NONE, Page.JOIN_GROUP_CHAT.ordinal(), Menu.NONE, R.string.ab_join_room)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	}
	            	
	            	 // add overview messages as read option
		            ChatMessageStore.getInstance();
		            // Mark-as-read appears only while there are unread messages;
		            // UpdateMessageOverview rebuilds the menu when that count changes.
		            if (ChatMessageStore.getTotalCount() > 0) {
		            	settingsMenu.add(
                            Menu.NONE, Page.MARK_MESSAGES_AS_READ.ordinal(), Menu.NONE, R.string.ab_mark_messages_read)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            }
		            
		            break;
	        }

	        // Settings goes into the overflow only when there is no settings tab.
	        if (!AppConfig.getInstance().isShowSettingsTab()) {
	        	settingsMenu.add(
                    Menu.NONE, Page.SETTINGS.ordinal(), Menu.NONE, R.string.settings_title)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        }
	        
	        // add menubutton
            MenuItem mb = settingsMenu.getItem();
            mb.setIcon(IconResources.getActionBarIcon("ab_menu"));
            mb.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    }
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids are Page ordinals. Each filter choice stores its ordinal under "log_list_id" or
		// "contact_list_id", then posts an update with a null query, so the list reloads with the
		// new filter and no search text. The method returns true for every item.
		Page page = Page.fromOrdinal(item.getItemId());
		Logger.logVerbose(this, "Selected OptionsItem: %s", page);
		
		switch (page) {
			case FILTER_LOGS_ALL:
				item.setChecked(true);
                this.preferences.edit().putInt("log_list_id", LogFilter.ALL.ordinal()).apply();
                filterCallLogs(null);
				break;
			case FILTER_LOGS_INCOMING:
			    item.setChecked(true);
                this.preferences.edit().putInt("log_list_id", LogFilter.INCOMING.ordinal()).apply();
                filterCallLogs(null);
			    break;
			case FILTER_LOGS_OUTGOING:
				item.setChecked(true);
                this.preferences.edit().putInt("log_list_id", LogFilter.OUTGOING.ordinal()).apply();
                filterCallLogs(null);
				break;
			case FILTER_LOGS_MISSED:
			    item.setChecked(true);
                this.preferences.edit().putInt("log_list_id", LogFilter.MISSED.ordinal()).apply();
                filterCallLogs(null);
			    break;
			case FILTER_CONTACTS_ALL:
			    item.setChecked(true);
                this.preferences.edit()
            		.putInt("contact_list_id", ContactFilter.CONTACTS_ALL.ordinal()).apply();
                filterContacts(null);
                break;
			case FILTER_CONTACTS_XMPP:
                item.setChecked(true);
                this.preferences.edit()
        			.putInt("contact_list_id", ContactFilter.CONTACTS_XMPP.ordinal()).apply();
                filterContacts(null);
                break;
			case FILTER_CONTACTS_FAVORITES:
			    item.setChecked(true);
                this.preferences.edit()
            		.putInt("contact_list_id", ContactFilter.CONTACTS_FAVORITES.ordinal()).apply();
                filterContacts(null);
                break;
			case FILTER_CONTACTS_PHONE:
                item.setChecked(true);
                this.preferences.edit()
        			.putInt("contact_list_id", ContactFilter.CONTACTS_PHONE.ordinal()).apply();
                filterContacts(null);
                break;
			case FILTER_CONTACTS_FOREIGN:
                item.setChecked(true);
                this.preferences.edit()
        			.putInt("contact_list_id", ContactFilter.CONTACTS_FOREIGN.ordinal()).apply();
                filterContacts(null);
                break;
			case CREATE_CONTACT:
			    // sync contacts when returning
			    contactSyncPending = true;
			    
			    // don't shutdown service while creating the contact
			    EventBus.getDefault().post(
                        new ServiceEvent(ServiceEvent.Action.DELAY_SERVICE_END)
                                .from(this));
			    
                // ACTION_INSERT with the raw-contact content type opens the system contact editor.
                // contactSyncPending then starts a sync on the next resume.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                startActivity(intent);
				break;
			default:
				// call base class to handle general menu options
				ActivityHelper.handleOptionsItem(item, this);
				break;
		}
		
		return true;
    }
}
