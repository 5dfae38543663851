/*
 * Runs the dialpad screen: typed digits filter the contact list, and the entered or picked number
 * is acted on according to the CallMode read from the fragment arguments. onCreateView wires the
 * DialpadView's text, key, long-click and visibility events back to this fragment.
 * onActivityCreated builds the contact adapter, starts loading contacts and sets callMode, so
 * later handlers depend on it having run. In CALL_START_INTERNAL mode placeCall opens
 * CallScreenActivity itself; the other modes format the number and hand it to the host activity
 * through DialpadCallbacks. In internal mode the typed text is parked in UserSession.name on pause
 * and restored when an UpdateContacts event arrives.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bribevik.sip.event.NumberPickedEvent;
import com.bribevik.sip.event.SyncContactEvent;
import com.bribevik.sip.event.UpdateContacts;
import com.bribevik.sip.gui.activities.CallScreenActivity;
import com.bribevik.sip.gui.widget.dialpad.DialpadView;
import com.bribevik.xmpp.events.XmppStatusEvent;
import com.bribevik.xmpp.events.XmppUpdatePresenceEvent;

import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

/**
 * Dialpad screen that lists matching contacts while a number is typed and starts, transfers or adds calls.
 */
public final class DialpadFragment extends ToolbarFragment implements DialpadView.OnDialpadVisibilityListener,
		TextWatcher,
		View.OnClickListener,
		View.OnKeyListener,
		View.OnLongClickListener
{
	public static final String						TRANSFER_RESULT						= "CALL_TRANSFER_RESULT";
	public static final String						ADD_RESULT							= "CALL_ADD_RESULT";
	public static final String						START_RESULT						= "CALL_START_RESULT";
	/**
	 * Same EditText as dialpadView.numberInput; assigned from getNumberInput() in onCreateView,
	 * and both references are used below.
	 */
	EditText       numberInput;
	/**
	 * Set in onActivityCreated; every dispatch switch below (FAB, picked number, list click)
	 * branches on it.
	 */
	CallMode callMode;
	DialpadView   dialpadView;
	private Context                      appContext;
	private Activity                     activity;
	private DialpadCallbacks             callbacks;
	private ContactsAdapter              contactAdapter;
	private FloatingActionButton         callFab;
	/**
	 * Written in beforeTextChanged and compared in onTextChanged to detect the input going from
	 * empty to non-empty or back.
	 */
	private boolean inputWasEmpty = false;
	public View rootView;
	/**
	 * True only for a fresh creation; onResume reads it once to choose the first layout and then
	 * clears it.
	 */
	private boolean firstResume = false;

    // region Lifecycle

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means the fragment is new rather than restored, so only then does the
        // first resume show the dialpad.
        firstResume = savedInstanceState == null;
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.activity_phone, container, false);
        rootView.buildLayer();

        callFab = (FloatingActionButton) rootView.findViewById(R.id.fab_phone);
        callFab.setOnClickListener(this);

        this.dialpadView = (DialpadView) rootView.findViewById(R.id.dialpad_view);
        // Long presses go to onLongClick, the Enter key to onKey, text changes to the TextWatcher
        // methods and show/hide to the FAB toggles.
        this.dialpadView.setCanDigitsBeEdited(true);
        this.dialpadView.setOnLongClickListener(this);
        this.dialpadView.numberInput.setOnKeyListener(this);
        this.dialpadView.numberInput.addTextChangedListener(this);
        this.dialpadView.setOnDialpadVisibilityListener(this);
        // The overflow button starts visible only when the configuration allows changing the
        // dialpad type; onTextChanged may toggle it otherwise.
        this.dialpadView.setOverflowButtonVisible(AppConfig.getInstance().isPhoneDialpadAllowChangeType());
        this.dialpadView.setIsInCall(false);

        this.numberInput = dialpadView.getNumberInput();

        return rootView;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity and application context are cached here; placeCall, the dialogs and quick
        // dial all read these fields.
        activity = getActivity();
        appContext = activity.getApplicationContext();

        contactAdapter = new ContactsAdapter(activity);
        setListAdapter(contactAdapter);

        // load contacts
        final ContactStore contactStore = ContactStore.getInstance();
        // An empty store starts a background load; otherwise an update is posted, which returns as
        // an UpdateContacts event to onEventMainThread(UpdateContacts).
        if (contactStore.isEmpty()) {
            AsyncTaskExecutor.executeOnThreadPool(new LoadSipContactsTask());
        } else {
            EventBroadcaster.postContactsUpdate(this);
        }

        // if we got a CallMode, initialize with it
        final Bundle extras = getArguments();
        if (extras != null) {
            // The argument key is the simple class name; a missing value falls back to
            // CALL_START_INTERNAL, while a string that is no constant name makes valueOf throw
            // IllegalArgumentException.
            callMode = CallMode.valueOf(extras.getString(CallMode.class.getSimpleName(), CallMode.CALL_START_INTERNAL.toString()));
        }

        setupToolbar(rootView);
        final ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ActivityHelper.setupActionBarBack((BaseActivity2) getActivity());
        }

        // set the title
        switch (callMode) {
            // The internal mode hides the toolbar altogether; the other three keep it and show a
            // mode-specific subtitle.
            case CALL_START_INTERNAL:
                rootView.findViewById(R.id.toolbar).setVisibility(View.GONE);
                break;
            case CALL_START_EXTERNAL:
                setSubtitleRes(R.string.phone_header_start_call);
                break;
            case CALL_TRANSFER:
                setSubtitleRes(R.string.phone_header_transfer_call);
                break;
            case CALL_ADD:
                setSubtitleRes(R.string.phone_header_add_call);
                break;
        }
    }
    @Override
    public final void onStart() {
        super.onStart();
        // callbacks stays null when the host does not implement DialpadCallbacks, and then
        // startCall, transferCall and addCall do nothing.
        if (getActivity() instanceof DialpadCallbacks) {
            callbacks = (DialpadCallbacks) getActivity();
        } else {
            Logger.logError(this, "DialpadActivity must implement ITransmitClick");
        }
        // Paired with releaseToneGenerator in onStop, so tones are available only between onStart
        // and onStop.
        dialpadView.createToneGenerator();
    }

    @Override
    public final void onResume() {
        super.onResume();

        dialpadView.initForActivity(getActivity());

        String type = AppConfig.getInstance().getStringById(R.string.phone_dialpad_type);
        // With the number dialpad type, the first resume shows the dialpad and shows the FAB after
        // 350 ms; later resumes show the keyboard, as any other type always does.
        if (ValueChecks.textEquals(type, getString(R.string.phone_dialpad_type_number))) {
            if (!firstResume)
                dialpadView.showKeyboard();
            else {
                dialpadView.showDialpad();
                new android.os.Handler().postDelayed(
                    () -> DialpadFragment.this.showCallFab(),
                    350);
            }
        } else {
            dialpadView.showKeyboard();
        }

        // Cleared after the first pass, so returning from the call screen takes the keyboard
        // branch.
        firstResume = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        dialpadView.releaseToneGenerator();
    }
    @Override
    public final void onPause() {
        super.onPause();

        dialpadView.pauseDialpad();
        // The dialpad is reset on every pause, so the internal mode keeps the typed text in the
        // session name first; UpdateContacts puts it back.
        // Only the internal start mode stores the typed number; the other modes have nothing saved
        // across pauses.
        if (callMode == CallMode.CALL_START_INTERNAL) {
            UserSession userSession = UserSession.getInstance();
            userSession.name = numberInput.getText().toString();
        }
        // Digits are cleared after being saved, so the internal mode can restore them while other
        // modes start empty.
        dialpadView.clearDigits();
    }
    // endregion

    // region UI-Actions

    /**
     * Shows & enables the FAB
     */
    private void showCallFab() {
        // callFab is assigned in onCreateView; the null check covers calls before the view exists.
        if (callFab != null) {
            callFab.show();
        }
    }

    /**
     * Hides & disables the FAB
     */
    private void hideCallFab() {
        if (callFab != null) {
            callFab.hide();
        }
    }

    /**
     * Hides & disables the FAB and then acts on the displayed number according to the {@link CallMode}
     */
    private void hideCallFabThenCall() {
        // Runs the same dispatch as the FAB branch of onClick.
        if (callFab != null) {
            // The action runs in the hide callback, so the call starts only once the FAB hide has
            // run; super.onHidden must still be called.
            callFab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(final FloatingActionButton fab) {
                    switch (callMode) {
                        case CALL_START_INTERNAL:
                            placeCall();
                            break;
                        case CALL_START_EXTERNAL:
                            startCall(numberInput.getText().toString());
                            break;
                        case CALL_TRANSFER:
                            transferCall(numberInput.getText().toString());
                            break;
                        case CALL_ADD:
                            addCall(numberInput.getText().toString());
                            break;
                    }

                    // Digits are cleared after the action so the next visit starts with an empty
                    // field.
                    dialpadView.clearDigits();
                    super.onHidden(fab);
                }
            });
        }
    }
    // endregion

    // region Methods

    // region Event handlers
    public void onEventMainThread(final SyncContactEvent event) {
        // Only the adapter-notify type leads to a contacts update; other event types are ignored.
        if (event.type == SyncContactEvent.Type.SID_CONTACTS_ADAPTER_NOTIFY_DATA_SET_CHANGED) {
            EventBroadcaster.postContactsUpdate(this);
        }
    }

    public void onEventMainThread(final XmppUpdatePresenceEvent event) {
        // An update needs the adapter, a non-empty jid and a presence; anything else is dropped.
        if (contactAdapter != null && ValueChecks.hasText(event.jid) && event.presence != null) {
            if(PresenceManager.getInstance() != null) {
                // ignore an unavailable presence for a jid the presence manager keeps available
                if(!event.presence.isAvailable() && PresenceManager.getInstance().shouldKeepAvailable(event.jid)) {
                    return;
                }
            }

            contactAdapter.onPresenceUpdated(event);
            contactAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(final XmppStatusEvent event) {
        if (event != null && contactAdapter != null) {
            switch (event.status) {
                // Losing the XMPP connection or hitting an error marks every listed contact
                // unavailable, since no fresh presence arrives.
                case DISCONNECT_OR_ERROR:
                    contactAdapter.markAllUnavailable();
                    contactAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Loads the contacts if none are stored yet, else posts a contacts update
     */
    private void refreshContacts() {
        // Same load-or-post logic as in onActivityCreated.
        final ContactStore contactStore = ContactStore.getInstance();
        if (contactStore.isEmpty()) {
            AsyncTaskExecutor.executeOnThreadPool(new LoadSipContactsTask());
        } else {
            EventBroadcaster.postContactsUpdate(this);
        }
    }

    /**
     * Restores the number of the session or updates the contacts {@link android.widget.ListView}
     */
    public void onEventMainThread(final UpdateContacts event) {
        // In internal mode a saved number is put back into the dialpad; otherwise an empty filter
        // clears the contact list.
        if (callMode == CallMode.CALL_START_INTERNAL && ValueChecks.hasText(UserSession.getInstance().name)) {
            dialpadView.setNumber(UserSession.getInstance().name);
        } else {
            filterContacts("");
        }
    }

    public void onEventMainThread(final NumberPickedEvent event) {

        Logger.logInfo(this, "%s for type: %s, number: %s", event.getClass().getSimpleName(), callMode, event.number);

        // In internal mode placeCall dials what is in the input field rather than event.number;
        // the other modes act on event.number.
        if (ValueChecks.hasText(event.number)) {
            switch (callMode) {
                case CALL_START_INTERNAL:
                    placeCall();
                    break;
                case CALL_START_EXTERNAL:
                    startCall(event.number);
                    break;
                case CALL_TRANSFER:
                    transferCall(event.number);
                    break;
                case CALL_ADD:
                    addCall(event.number);
                    break;
            }
        }
    }

    @Override
    public final void onListItemClick(final ListView l, final View v, final int position, final long id) {
        if (position >= 0) {
            final ContactRecord contact = getContactAt(position);
            if (contact != null) {
                // Contacts without a name are ignored, as are contacts with no phones unless they
                // are hidden.
                if (ValueChecks.isEmptyText(contact.name)) {
                    return;
                }

                if (ValueChecks.isEmptyList(contact.phones) && !contact.hidden) {
                    return;
                }

                // open the dialog
                Dialog2 dlg = null;
                // The internal mode opens the contact detail dialog in DEFAULT mode; every other
                // mode opens it in PICK mode.
                switch (callMode) {
                    case CALL_START_INTERNAL:
                        dlg = new ContactDetailDialog(activity, contact, ContactDetailDialog.ContactDetailMode.DEFAULT).getDialog();
                        break;
                    case CALL_START_EXTERNAL:
                    case CALL_TRANSFER:
                    case CALL_ADD:
                        dlg = new ContactDetailDialog(activity, contact, ContactDetailDialog.ContactDetailMode.PICK).getDialog();
                        break;
                }
                if (dlg != null) {
                    dlg.show();
                }
            }
        }
    }

    private ContactRecord getContactAt(final int position) {
        return contactAdapter.getContact(position);
    }

    /**
     * The list shows search matches only: null or empty text clears it, and e.g. "12" fills it
     * with searchContacts("12"). While the account is offline all matches are marked unavailable.
     */
    private void filterContacts(String editable) {
        if (contactAdapter != null) {
            final String searchText = editable;
            if (ValueChecks.hasText(searchText)) {
                ArrayList<ContactRecord> foundContacts = ContactStore.getInstance().searchContacts(searchText);
                contactAdapter.setContacts(foundContacts, false);
            } else {
                contactAdapter.clearContacts();
            }
            if (!AccountManager2.getInstance().isOnline()) {
                contactAdapter.markAllUnavailable();
            }
            contactAdapter.notifyDataSetChanged();
        }
    }

    // endregion

    // region Listener
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (v.getId()) {
            case R.id.digits:
                // Only the release of Enter in the digits field places a call and consumes the
                // event; all other keys return false so the EditText handles them.
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    placeCall();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public final void onClick(final View v) {

        if (v.getId() == R.id.fab_phone) {
            v.performHapticFeedback(1);

            // With no digits the FAB only refills the last number, so a second press is needed to
            // dial it.
            if (dialpadView.isDigitsEmpty()) {
                // With no digits typed the FAB only refills the last dialed number; a call
                // starts once there are digits.
                fillDialedNumber();
            } else if (callFab != null) {
                // The action runs in the hide callback, so it starts only after the FAB has been
                // hidden.
                callFab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                    @Override
                    public void onHidden(final FloatingActionButton fab) {
                        switch (callMode) {
                            case CALL_START_INTERNAL:
                                placeCall();
                                break;
                            case CALL_START_EXTERNAL:
                                startCall(numberInput.getText().toString());
                                break;
                            case CALL_TRANSFER:
                                transferCall(numberInput.getText().toString());
                                break;
                            case CALL_ADD:
                                addCall(numberInput.getText().toString());
                                break;
                        }

                        dialpadView.clearDigits();
                        super.onHidden(fab);
                    }
                });
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.deleteButton: {
                // A long press on delete clears the whole input and returns at once, skipping the
                // tone handling below.
                numberInput.getText().clear();
                return true;
            }

            case R.id.one: {
                // Digits one to nine start the quick-dial entry stored in the matching string
                // resource; startQuickDialCall ignores it outside internal mode.
                startQuickDialCall(activity.getResources().getString(R.string.quick_dial_1_number));
                break;
            }
            case R.id.two: {
                startQuickDialCall(activity.getResources().getString(R.string.quick_dial_2_number));
                break;
            }
            case R.id.three: {
                startQuickDialCall(activity.getResources().getString(R.string.quick_dial_3_number));
                break;
            }
            case R.id.four: {
                startQuickDialCall(activity.getResources().getString(R.string.quick_dial_4_number));
                break;
            }
            case R.id.five: {
                startQuickDialCall(activity.getResources().getString(R.string.quick_dial_5_number));
                break;
            }
            case R.id.six: {
                startQuickDialCall(activity.getResources().getString(R.string.quick_dial_6_number));
                break;
            }
            case R.id.seven: {
                startQuickDialCall(activity.getResources().getString(R.string.quick_dial_7_number));
                break;
            }
            case R.id.eight: {
                startQuickDialCall(activity.getResources().getString(R.string.quick_dial_8_number));
                break;
            }
            case R.id.nine: {
                startQuickDialCall(activity.getResources().getString(R.string.quick_dial_9_number));
                break;
            }
            case R.id.zero: {
                // replace the '0' typed by the press with a '+'
                int selStart = dialpadView.numberInput.getSelectionStart();
                // Example: text "120" with the cursor at 3 has '0' at index 2, which is deleted,
                // and the plus key then gives "12+".
                if (selStart > 0 && '0' == dialpadView.numberInput.getText().charAt(selStart - 1)) {
                    dialpadView.numberInput.setSelection(selStart);
                    dialpadView.numberInput.getText().delete(selStart - 1, selStart);
                }
                dialpadView.sendKeyPress(KeyEvent.KEYCODE_PLUS);
                break;
            }
        }

        // Every long press except delete ends here, stopping the tone and removing the view from
        // the dialpad's pressed keys; the method reports the long press as consumed for any view
        // id.
        this.dialpadView.stopTone();
        this.dialpadView.pressedKeys.remove(view);

        return true;
    }

    private void startQuickDialCall(String number) {

        // Quick dial applies only to the internal start mode.
        if (callMode != CallMode.CALL_START_INTERNAL) {
            return;
        }

        if(ValueChecks.hasText(number)) {
            // quick dial entries have the form "name,number"
            String[] splitdata = number.split(",");
            // Example: "Voicemail,8000" gives name "Voicemail" and number "8000"; text after a
            // second comma is ignored.
            String name = splitdata[0];
            String num = splitdata[1];


            // Both parts must be non-empty; the number serves as both destination and display
            // number.
            if(ValueChecks.hasText(name) && ValueChecks.hasText(num)) {

                final Intent callScreen = new Intent(activity, CallScreenActivity.class);
                callScreen.putExtra("extra_name_outgoing_call", name);
                callScreen.putExtra("extra_number_outgoing_call", num);
                callScreen.putExtra("extra_display_number_outgoing_call", num);

                dialpadView.clearDigits();
                startActivity(callScreen);
            }
        }
    }

    /**
     * Formats the given number and starts a call for result via {@link DialpadCallbacks#startCall(String)}
     *
     * @param number
     *          the number to call
     */
    public void startCall(String number) {
        // The number is formatted with the true flag; an empty result or missing callbacks means
        // nothing is sent.
        String sipNumber = NumberFormatter.format(number, true);
        if (ValueChecks.hasText(sipNumber) && callbacks != null) {
            callbacks.startCall(sipNumber);
        }
    }

    /**
     * Formats the given number and transfers the current call via {@link DialpadCallbacks#transferCall(String)}
     *
     * @param number
     *          the number to call
     */
    public void transferCall(String number) {
        String sipNumber = NumberFormatter.format(number, true);
        if (ValueChecks.hasText(sipNumber) && callbacks != null) {
            callbacks.transferCall(sipNumber);
        }
    }

    /**
     * Formats the given number and adds a call to the current call via {@link DialpadCallbacks#addCall(String)}
     *
     * @param number
     *          the number to call
     */
    public void addCall(String number) {
        String sipNumber = NumberFormatter.format(number, true);
        if (ValueChecks.hasText(sipNumber) && callbacks != null) {
            callbacks.addCall(sipNumber);
        }
    }

    /**
     * Takes the entered number, alerts any errors and if successful starts the {@link CallScreenActivity}.
     */
    public void placeCall() {

        // Outside internal mode this returns at once, so the Enter key does nothing in the other
        // modes.
        if (callMode != CallMode.CALL_START_INTERNAL) {
            return;
        }

        // Network is checked first, so even refilling the last number needs a connection.
        if (!DeviceUtils.isNetworkConnected(appContext)) {
            final Dialog2 dialog = new ErrorDialog(activity, R.string.error_no_network_connection).getDialog();
            if (dialog != null) {
                dialog.show();
            }
            return;
        }

        // while no digits are typed, only fill in the last dialed number
        if (dialpadView.isDigitsEmpty()) {
            fillDialedNumber();
            return;
        }

        String destination;

        String dialedNumber = numberInput.getText().toString();

        // determine the destination for the call, which may be different from the display number
        if (AppComponent.needsConversion(dialedNumber)) {
            // When conversion is needed, NumberFormatter.convert runs before format; either way
            // the destination may differ from the typed text.
            destination = NumberFormatter.format(NumberFormatter.convert(dialedNumber), true);
        } else {
            destination = NumberFormatter.format(dialedNumber, true);
        }

        // look-up any possible contact matching the dialed number
        ContactRecord contact = ContactStore.getInstance().findContactByDestination(dialedNumber);

        // on the special number switch debug options on
        if (ValueChecks.textEquals(dialedNumber, "*#*#911#*#*")) {
            AppConfig.getInstance().setShowDebugTab(true);
            Logger.logError(this, "Debug options enabled!");
            Toast.makeText(appContext, "Debug options enabled!", Toast.LENGTH_LONG).show();
            return;
        }

        String callDisplayName = null;
        // -1 marks "no contact"; a matched contact supplies its sourceType as the id extra.
        int contactId = -1;

        // if we have a contact -> set the callDisplayName
        if (contact != null) {
            callDisplayName = contact.getDisplayName();
            contactId = contact.sourceType;
        }

        if (ValueChecks.hasText(destination)) {
            // With redirection enabled, an emergency number goes to the system dialer as a tel:
            // URI when a phone is available, or to an error dialog otherwise; neither path starts
            // a SIP call or clears the digits.
            if(AppConfig.getInstance().isRedirectEmergencyCallsToDefaultDialer() && NumberFormatter.isEmergencyNumber(activity, dialedNumber)){
                if (DeviceUtils.isPhoneAvailable(activity)) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + dialedNumber));
                    startActivity(intent);
                    return;
                } else {
                    Dialog2 dialog = new ErrorDialog(activity, R.string.error_number_cannot_be_called).getDialog();
                    if (dialog != null) {
                        dialog.show();
                    }
                    return;
                }
            }
            final Intent callScreen = new Intent(activity, CallScreenActivity.class);
            if (callDisplayName != null) {
                callScreen.putExtra("extra_name_outgoing_call", callDisplayName);
            }
            if (contactId != -1) {
                callScreen.putExtra("extra_name_contact_id", contactId);
            }
            // The formatted destination is what gets dialed, while the display extra keeps the
            // digits as typed.
            callScreen.putExtra("extra_number_outgoing_call", destination);
            callScreen.putExtra("extra_display_number_outgoing_call", dialedNumber);
            dialpadView.clearDigits();
            startActivity(callScreen);
        }

        /**
         * Else the number is invalid, render that
         */
        else {
            // The error is cleared by beforeTextChanged on the next edit.
            numberInput.setError("Wrong number!");
        }
    }

    /**
     * This Method will grab the last called number and display it in the dialpad
     */
    private void fillDialedNumber(){
        // The latest number comes from call history; service and feature codes are not refilled
        // when the dialpad is the number type.
        String latestNumber = CallHistoryDao.getLatestNumber(appContext);
        if(ValueChecks.hasText(latestNumber)){
            if((AppComponent.isServiceCode(latestNumber) || AppComponent.isFeatureCode(latestNumber))
                    && AppConfig.getInstance().isPhoneDialpadNumberType())
                return;
            dialpadView.setNumber(latestNumber);
        }
    }

    // endregion

    // region TextWatcher
    @Override
    public final void afterTextChanged(final Editable s) {
        if (s != null) {
            filterContacts(s.toString());
        } else {
            // A null editable clears the list just like empty text.
            filterContacts(null);
        }
        dialpadView.hideKeyboard(getActivity());
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // Any pending "Wrong number!" error is removed before each edit.
        numberInput.setError(null);

        inputWasEmpty = ValueChecks.isEmptyText(s);
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();

            // Only a transition counts: empty to non-empty passes true and shows the overflow
            // button, non-empty to empty passes false and hides it, and only when type changes are
            // not allowed.
            if (inputWasEmpty != ValueChecks.isEmptyText(s)) {
                if (!AppConfig.getInstance().isPhoneDialpadAllowChangeType()) {
                    dialpadView.setOverflowButtonVisible(inputWasEmpty);
                }
            }
        }
    }
    // endregion

    // region VisibilityListener
    @Override
    public final void onDialpadShown() {
        // The FAB follows the dialpad's visibility: shown with it here, hidden with it below.
        showCallFab();
    }


    // endregion

    @Override
    public final void onDialpadHidden() {
        if (callFab != null) {
            callFab.hide();
        }
    }

    /**
     * Implemented by the hosting activity to receive the numbers entered in this fragment.
     */
    public interface DialpadCallbacks {
        /**
         * Each method receives the number already run through NumberFormatter.format by startCall,
         * transferCall or addCall.
         */
        void transferCall(String sipNumber);
        void addCall(String sipNumber);
        void startCall(String sipNumber);
    }

    //region Enums
    public enum CallMode {
        CALL_START_INTERNAL,
        CALL_START_EXTERNAL,
        CALL_TRANSFER,
        CALL_ADD;
        /**
         * Maps an ordinal back to a mode: 2 gives CALL_TRANSFER, while -1 or 7 fall back to
         * CALL_START_INTERNAL.
         */
        public static CallMode fromIndex(int index) {
            CallMode[] callModes = values();
            if (index >= 0 && index < callModes.length) {
                return callModes[index];
            } else {
                return CALL_START_INTERNAL;
            }
        }
    }
    //endregion

}
