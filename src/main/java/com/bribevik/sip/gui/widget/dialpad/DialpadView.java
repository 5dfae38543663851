/*
 * Implements a custom phone dial pad: twelve key buttons, a digits field, delete, call and
 * overflow-menu buttons, plus DTMF tone feedback. After inflation, onFinishInflate labels the
 * keys, finds the child views and routes key presses to onKeyPressed and button clicks to onClick.
 * A key press goes through sendKeyPress, which plays a tone, gives haptic feedback and feeds a
 * synthetic key-down event into the digits field; releasing the last held key stops the tone. The
 * tone generator is shared under toneLock; createToneGenerator and initForActivity must run before
 * tones play, and releaseToneGenerator frees it. The call button posts the typed number on the
 * event bus.
 */
package com.bribevik.sip.gui.widget.dialpad;

import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevik.sip.event.NumberPickedEvent;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Locale;

import net.vtr.softphone.R;

import unnamed.AppConfig;
import unnamed.DrawableLoader;
import unnamed.EventBus;
import unnamed.Logger;
import unnamed.PopupMenuHelper;
import unnamed.UiUtils;
import unnamed.ValueChecks;
import unnamed.ViewAnimations;

public class DialpadView extends LinearLayout implements View.OnClickListener, DialpadKeyButton.OnKeyPressedListener, PopupMenuHelper.OnMenuItemSelectedListener {

    /**
     * Wait character that insertPauseOrWait places in the digits; canInsertPauseOrWait never lets
     * two of them sit side by side.
     */
    private static final char WAIT_CHAR = ';';
    /**
     * Scales each key's entry delay in animateIn; for example the five key's 165 ms becomes 108 ms
     * after the int cast.
     */
    private static final double DELAY_SCALE = 0.66;
    /**
     * Scales each key's entry duration in animateIn; for example 330 ms becomes 264 ms.
     */
    private static final double DURATION_SCALE = 0.8;
    // Animation delay step between consecutive keys, in ms.
    private static final int ONE_KEY_DELAY = 33;
    /**
     * Volume passed to the ToneGenerator, on its 0 to 100 scale.
     */
    private static final int TONE_VOLUME = 80;
    /**
     * Negative duration given to startTone, so a key's tone lasts until stopTone is called.
     */
    private static final int TONE_LENGTH_INFINITE = -1;
    // Error tone duration, in ms.
    private static final int TONE_LENGTH_MS = 150;
    /**
     * Pause character that insertPauseOrWait places in the digits; unlike the wait character it
     * may repeat.
     */
    private static final char PAUSE_CHAR = ',';
    // Guards the local tone generator
    private final Object toneLock = new Object();
    /**
     * Index order matters: entries 0 to 9 are the digit keys, so onFinishInflate labels each digit
     * key with its own index, and indices 10 and 11 (star, pound) line up with the letter-string
     * array there.
     */
    private final int[] keyButtonIds = new int[]{R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound};
    /**
     * Keys currently held down; onKeyPressed stops the tone only when this set becomes empty, so a
     * tone keeps playing while another key is still held.
     */
    public final HashSet<View> pressedKeys = new HashSet<>(12);
    public DialpadEditText numberInput;

    /**
     * Looked up by id in onFinishInflate; animations, the translation check in sendKeyPress and
     * the tone calls all go through this reference.
     */
    public DialpadView dialpadView;
    LinearLayout keypadContainer;
    /**
     * Pixel offset each key starts from in animateIn before sliding back to zero.
     */
    private int keyTranslationY;
    /**
     * Tint read from the first attribute of the Dialpad styleable; when null the keys keep their
     * default background.
     */
    private ColorStateList keyTint;
    private View overflowMenuButton;
    private OnDialpadVisibilityListener visibilityListener;
    private LinearLayout digitsContainer;
    private View digitsContainerDivider;
    private boolean digitsEditable;
    /**
     * Set by initForActivity; while false, playTone and stopTone return at once.
     */
    private boolean toneEnabled;
    private ToneGenerator toneGenerator;
    private boolean inCall = false;
    private ImageButton deleteButton;
    private ImageButton callButton;
    private PopupMenuHelper overflowPopup;

    public DialpadView(Context context) {
        this(context, null);
    }

    public DialpadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialpadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The attribute array is recycled right after the tint is read, as TypedArray requires.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Dialpad);
        keyTint = a.getColorStateList(0);
        a.recycle();
        keyTranslationY = getResources().getDimensionPixelSize(R.dimen.dialpad_key_button_translate_y);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final int[] digitDescriptionsIds = new int[]{R.string.dialpad_0_letters, R.string.dialpad_1_letters,
                R.string.dialpad_2_letters, R.string.dialpad_3_letters, R.string.dialpad_4_letters,
                R.string.dialpad_5_letters, R.string.dialpad_6_letters, R.string.dialpad_7_letters,
                R.string.dialpad_8_letters, R.string.dialpad_9_letters, R.string.dialpad_star_letters,
                R.string.dialpad_pound_letters};
        final Resources resources = getContext().getResources();
        final String currentLanguage = resources.getConfiguration().locale.getLanguage();
        final NumberFormat nf;
        // Only Persian uses the device locale's digit shapes; every other language gets ASCII
        // digits from the English format.
        if ("fa".equals(currentLanguage)) {
            nf = DecimalFormat.getInstance(resources.getConfiguration().locale);
        } else {
            nf = DecimalFormat.getInstance(Locale.ENGLISH);
        }

        for (int i = 0; i < keyButtonIds.length; i++) {
            DialpadKeyButton button = (DialpadKeyButton) findViewById(keyButtonIds[i]);
            TextView numberView = (TextView) button.findViewById(R.id.dialpad_key_number);
            TextView lettersView = (TextView) button.findViewById(R.id.dialpad_key_letters);
            final String numberString;
            if (keyButtonIds[i] == R.id.pound) {
                numberString = resources.getString(R.string.dialpad_pound_number);
            } else if (keyButtonIds[i] == R.id.star) {
                numberString = resources.getString(R.string.dialpad_star_number);
            } else {
                // Index i is the key's digit here, since keyButtonIds lists zero through nine in
                // order.
                numberString = nf.format(i);
            }
            // RippleDrawable exists only from Lollipop on; older devices keep the layout's
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final RippleDrawable keyBackground = (RippleDrawable) DrawableLoader.getDrawable(getContext(), R.drawable.btn_dialpad_key);
                if (keyTint != null) {
                    keyBackground.setColor(keyTint);
                    button.setBackground(keyBackground);
                }
            }
            numberView.setText(numberString);
            button.setContentDescription(numberString);
            // Some keys have no letters view.
            if (lettersView != null) {
                lettersView.setText(resources.getString(digitDescriptionsIds[i]));
            }
        }

        final DialpadKeyButton one = (DialpadKeyButton) findViewById(R.id.one);
        one.setLongHoverContentDescription(resources.getText(R.string.description_voicemail_button));

        final DialpadKeyButton zero = (DialpadKeyButton) findViewById(R.id.zero);
        zero.setLongHoverContentDescription(resources.getText(R.string.description_image_button_plus));

        numberInput = (DialpadEditText) findViewById(R.id.digits);
        deleteButton = (ImageButton) findViewById(R.id.deleteButton);
        callButton = (ImageButton) findViewById(R.id.callButton);
        overflowMenuButton = findViewById(R.id.dialpad_overflow);

        dialpadView = (DialpadView) findViewById(R.id.dialpad_view);
        keypadContainer = (LinearLayout) findViewById(R.id.keypad_container);
        digitsContainer = (LinearLayout) findViewById(R.id.digits_container);
        digitsContainerDivider = findViewById(R.id.digits_container_divider);

        // Called after all lookups so every key in keyButtonIds is wired to this view's
        // onKeyPressed.
        setOnPressedListener(this);

        // The digits field, delete, call and overflow buttons all share onClick, which tells them
        // apart by id.
        numberInput.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        overflowMenuButton.setOnClickListener(this);
    }

    private void updateKeyLabels() {
        final int[] digitDescriptionsIds = new int[]{R.string.dialpad_0_letters, R.string.dialpad_1_letters,
                R.string.dialpad_2_letters, R.string.dialpad_3_letters, R.string.dialpad_4_letters,
                R.string.dialpad_5_letters, R.string.dialpad_6_letters, R.string.dialpad_7_letters,
                R.string.dialpad_8_letters, R.string.dialpad_9_letters, R.string.dialpad_star_letters,
                R.string.dialpad_pound_letters};
        final Resources resources = getContext().getResources();
        final String currentLanguage = resources.getConfiguration().locale.getLanguage();
        final NumberFormat nf;
        if ("fa".equals(currentLanguage)) {
            nf = DecimalFormat.getInstance(resources.getConfiguration().locale);
        } else {
            nf = DecimalFormat.getInstance(Locale.ENGLISH);
        }

        for (int i = 0; i < keyButtonIds.length; i++) {
            DialpadKeyButton button = (DialpadKeyButton) findViewById(keyButtonIds[i]);
            TextView numberView = (TextView) button.findViewById(R.id.dialpad_key_number);
            TextView lettersView = (TextView) button.findViewById(R.id.dialpad_key_letters);

            final String numberString;
            if (keyButtonIds[i] == R.id.pound) {
                numberString = resources.getString(R.string.dialpad_pound_number);
            } else if (keyButtonIds[i] == R.id.star) {
                numberString = resources.getString(R.string.dialpad_star_number);
            } else {
                numberString = nf.format(i);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final RippleDrawable keyBackground = (RippleDrawable) DrawableLoader.getDrawable(getContext(), R.drawable.btn_dialpad_key);
                if (keyTint != null) {
                    keyBackground.setColor(keyTint);
                    button.setBackground(keyBackground);
                }
            }
            numberView.setText(numberString);
            button.setContentDescription(numberString);
            // Some keys have no letters view.
            if (lettersView != null) {
                lettersView.setText(resources.getString(digitDescriptionsIds[i]));
            }
        }

        final DialpadKeyButton one = (DialpadKeyButton) findViewById(R.id.one);
        one.setLongHoverContentDescription(resources.getText(R.string.description_voicemail_button));

        final DialpadKeyButton zero = (DialpadKeyButton) findViewById(R.id.zero);
        zero.setLongHoverContentDescription(resources.getText(R.string.description_image_button_plus));
    }

    /**
     * Does not pass the listener to the view itself: it goes only to the twelve key buttons, and a
     * null listener is ignored, so existing key listeners stay in place.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        if (listener != null) {
            for (int id : keyButtonIds) {
                final DialpadKeyButton button = (DialpadKeyButton) findViewById(id);
                button.setOnClickListener(listener);
            }
        }
    }

    /**
     * Adds the listener to the delete button and every key; it relies on deleteButton, so call it
     * only after inflation. Null is ignored.
     */
    @Override
    public void setOnLongClickListener(View.OnLongClickListener listener) {
        if (listener != null) {
            deleteButton.setOnLongClickListener(listener);
            for (int id : keyButtonIds) {
                final DialpadKeyButton button = (DialpadKeyButton) findViewById(id);
                button.setOnLongClickListener(listener);
            }
        }
    }

    private void setOnPressedListener(DialpadKeyButton.OnKeyPressedListener listener) {
        if (listener != null) {
            for (int id : keyButtonIds) {
                final DialpadKeyButton button = (DialpadKeyButton) findViewById(id);
                button.setOnPressedListener(listener);
            }
        }
    }

    private void setDigitsListeners(View.OnKeyListener keyListener,
                                    TextWatcher digitsWatcher) {
        numberInput.setOnKeyListener(keyListener);
        numberInput.addTextChangedListener(digitsWatcher);
    }

    /**
     * The listener is told each time the keypad is shown or hidden through setShowDialpad.
     */
    public void setOnDialpadVisibilityListener(OnDialpadVisibilityListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * Hides the voicemail view with INVISIBLE, not GONE, so the key layout keeps its size; nothing
     * happens if that view is absent.
     */
    public void setShowVoicemailButton(boolean show) {
        View view = findViewById(R.id.dialpad_key_voicemail);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Chooses which sound setting initForActivity reads, so call this before initForActivity.
     */
    public void setIsInCall(boolean inCall) {
        this.inCall = inCall;
    }

    private void setDigitsContainerVisible(boolean visible) {
        digitsContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        digitsContainerDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches to the on-screen keypad: the digits field stops acting as a text editor and the
     * soft keyboard is closed first.
     */
    public final void showDialpad() {
        numberInput.setIsTextEditor(false);
        UiUtils.hideKeyboardFromView(this.getContext(), numberInput);
        setShowDialpad(true);
    }

    /**
     * Reverse of showDialpad; the keypad is hidden before the soft keyboard is opened for the
     * digits field.
     */
    public final void showKeyboard() {
        numberInput.setIsTextEditor(true);
        setShowDialpad(false);
        UiUtils.showKeyboard(this.getContext(), numberInput);
    }

    private boolean isKeypadVisible() {
        return keypadContainer.getVisibility() == View.VISIBLE;
    }

    private boolean isDigitsContainerVisible() {
        return digitsContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Delete and overflow buttons become INVISIBLE rather than GONE so the row keeps its layout;
     * the cursor is hidden either way.
     */
    public void setCanDigitsBeEdited(boolean canBeEdited) {
        View deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setVisibility(canBeEdited ? View.VISIBLE : View.INVISIBLE);
        View overflow = findViewById(R.id.dialpad_overflow);
        overflow.setVisibility(canBeEdited ? View.VISIBLE : View.INVISIBLE);

        EditText digits = (EditText) findViewById(R.id.digits);
        digits.setClickable(canBeEdited);
        digits.setLongClickable(canBeEdited);
        digits.setFocusableInTouchMode(canBeEdited);
        digits.setCursorVisible(false);

        digitsEditable = canBeEdited;
    }

    private boolean canDigitsBeEdited() {
        return digitsEditable;
    }

    public EditText getNumberInput() {
        return numberInput;
    }

    public ImageButton getDeleteButton() {
        return deleteButton;
    }

    public View getOverflowMenuButton() {
        return overflowMenuButton;
    }

    /**
     * Empty or missing text leaves the field unchanged and plays the error tone; otherwise the
     * cursor moves to the end of the new text.
     */
    public void setNumber(String number) {
        if (ValueChecks.hasText(number)) {
            numberInput.setText(number);
            numberInput.setSelection(numberInput.getText().length());
        } else {
            playErrorTone();
        }
    }

    /**
     * The panel slides up at once; after 175 ms each key is moved down by keyTranslationY and
     * animated back to zero, staggered row by row. For example the pound key starts after 11 × 33
     * × 0.66 = 239 ms and runs for 264 × 0.8 = 211 ms.
     */
    public final void animateIn() {
        Animation dialpadSlideIn;
        long later = 175L;
        dialpadView.setVisibility(VISIBLE);
        dialpadSlideIn = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_in);
        dialpadView.startAnimation(dialpadSlideIn);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {

                // An empty listener replaces any listener left on each key's shared animator.
                AnimatorListenerAdapter l = new AnimatorListenerAdapter() {
                };

                for (int id : keyButtonIds) {
                    int delay = (int) ((double) getKeyAnimationDelay(id) * DELAY_SCALE);
                    int duration = (int) ((double) getKeyAnimationDuration(id) * DURATION_SCALE);
                    DialpadKeyButton button = (DialpadKeyButton) findViewById(id);
                    ViewPropertyAnimator animator = button.animate();
                    button.setTranslationY(keyTranslationY);
                    animator.translationY(0f);
                    animator.setInterpolator(ViewAnimations.INTERPOLATOR).setStartDelay(delay).setDuration(duration).setListener(l).start();
                }
            }
        }, later);
    }

    /**
     * The panel is set to GONE only when the slide-out animation ends, so it stays visible while
     * animating.
     */
    public final void animateOut() {
        final Animation dialpadSlideOut;
        dialpadSlideOut = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_out);
        dialpadSlideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                dialpadView.setVisibility(View.GONE);
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }
        });
        dialpadView.startAnimation(dialpadSlideOut);
    }

    /**
     * Delay grows by one ONE_KEY_DELAY step per key in reading order, so rows appear top to
     * bottom; zero and pound share the last step. Unknown ids are logged and get no delay.
     */
    private int getKeyAnimationDelay(int viewId) {
        switch (viewId) {
            case R.id.one:
                return ONE_KEY_DELAY;
            case R.id.two:
                return 2 * ONE_KEY_DELAY;
            case R.id.three:
                return 3 * ONE_KEY_DELAY;
            case R.id.four:
                return 4 * ONE_KEY_DELAY;
            case R.id.five:
                return 5 * ONE_KEY_DELAY;
            case R.id.six:
                return 6 * ONE_KEY_DELAY;
            case R.id.seven:
                return 7 * ONE_KEY_DELAY;
            case R.id.eight:
                return 8 * ONE_KEY_DELAY;
            case R.id.nine:
                return 9 * ONE_KEY_DELAY;
            case R.id.star:
                return 10 * ONE_KEY_DELAY;
            case R.id.zero:
            case R.id.pound:
                return 11 * ONE_KEY_DELAY;
            default:
                Logger.logError(this, "Attempted to get animation delay for invalid key button id.");
                return 0;
        }
    }

    /**
     * Each lower row animates for a shorter time: 330, 297 and 264 ms. Unknown ids are logged and
     * get 0.
     */
    private int getKeyAnimationDuration(int viewId) {
        switch (viewId) {
            case R.id.one:
            case R.id.two:
            case R.id.three:
            case R.id.four:
            case R.id.five:
            case R.id.six:
                return 330;
            case R.id.seven:
            case R.id.eight:
            case R.id.nine:
                return 297;
            case R.id.star:
            case R.id.zero:
            case R.id.pound:
                return 264;
            default:
                Logger.logError(this, "Attempted to get animation duration for invalid key button id.");
                return 0;
        }
    }

    /**
     * Creates the generator only once; later calls keep the existing one. If creation throws, the
     * generator stays null and tone calls only log a warning. Creation taking over 50 ms is
     * logged.
     */
    public final void createToneGenerator() {
        long start = System.currentTimeMillis();
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_VOLUME);
                } catch (RuntimeException e) {
                    Logger.logWarn(this, "Exception caught while creating local tone generator: ", e);
                    toneGenerator = null;
                }
            }
        }
        long delta = System.currentTimeMillis() - start;
        if (delta > 50) Logger.logInfo(this, "Time for ToneGenerator creation: %d", delta);
    }

    /**
     * Computes toneEnabled from two switches that must both be on: the app's DTMF or dialpad sound
     * setting, chosen by inCall, and the system dial-tone setting, read as on when absent. It also
     * builds the overflow popup, updates the delete button and forgets any held keys.
     */
    public final void initForActivity(Activity activity) {
        if (activity == null) return;
        ContentResolver cr = activity.getContentResolver();
        boolean enableSoundDialpad = (inCall ? AppConfig.getInstance().isEnableDtmfSound() : AppConfig.getInstance().isEnableDialpadSound());
        int toneEnable = Settings.System.getInt(cr, Settings.System.DTMF_TONE_WHEN_DIALING, 1);
        toneEnabled = enableSoundDialpad && toneEnable == 1;

        overflowPopup = createOverflowMenu(overflowMenuButton);
        updateDeleteButton(activity);
        pressedKeys.clear();
    }

    /**
     * After this, tones are skipped until createToneGenerator runs again.
     */
    public final void releaseToneGenerator() {
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    /**
     * Silences any running tone and forgets held keys, so a key released while paused cannot leave
     * stale state.
     */
    public final void pauseDialpad() {
        stopTone();
        pressedKeys.clear();
    }

    /**
     * Play the error tone for a fraction of a second.
     */
    private void playErrorTone() {
        playTone(ToneGenerator.TONE_PROP_NACK, TONE_LENGTH_MS);
    }

    /**
     * Returns silently when tones are disabled, when the ringer is silent or on vibrate, or when
     * no generator exists. Starting a tone replaces one already playing.
     */
    private void playTone(int tone, int durationMs) {
        if (!toneEnabled) return;

        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)
            return;

        synchronized (toneLock) {
            if (toneGenerator == null) {
                Logger.logWarn(this, "playTone: mToneGenerator == null, tone: %d", tone);
                return;
            }
            // Start the new tone (will stop any playing tone)
            toneGenerator.startTone(tone, durationMs);
        }
    }

    /**
     * Stop the dtmf tone played with playTone()
     */
    public final void stopTone() {
        // Does nothing when tones are disabled, matching playTone, which never started one in that
        // case.
        if (!toneEnabled) return;
        synchronized (toneLock) {
            if (toneGenerator == null) {
                Logger.logWarn(this, "stopTone: mToneGenerator == null");
                return;
            }
            toneGenerator.stopTone();
        }
    }

    /**
     * Delete a '0' directly to the left of the cursor, if there is one.
     */
    private void deleteZeroBeforeCursor() {
        final int selectionStart = numberInput.getSelectionStart();

        if (selectionStart > 0) {
            final Editable editable = numberInput.getText();

            int i = selectionStart - 1;
            if ('0' == editable.charAt(i)) {
                numberInput.setSelection(selectionStart);
                numberInput.getText().delete(i, selectionStart);
            }
        }
    }

    /**
     * Pause and wait are inserted at the cursor; switching between keypad and keyboard also puts
     * the cursor at the end. Unknown items return false so they are handled elsewhere.
     */
    @Override
    public final boolean onMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_2s_pause) {
            insertPauseOrWait(PAUSE_CHAR);
            return true;
        } else if (itemId == R.id.menu_add_wait) {
            insertPauseOrWait(WAIT_CHAR);
            return true;
        } else if (itemId == R.id.menu_show_keyboard) {
            showKeyboard();
            numberInput.setSelection(numberInput.getText().length());
            return true;
        } else if (itemId == R.id.menu_show_dialpad) {
            showDialpad();
            numberInput.setSelection(numberInput.getText().length());
            return true;
        } else return false;
    }

    /**
     * The listener is notified before visibility changes. The keypad and delete button are shown
     * together, while the call button appears only when the keypad is hidden.
     */
    private void setShowDialpad(boolean show) {
        if (visibilityListener != null) {
            if (show) {
                visibilityListener.onDialpadShown();
            } else {
                visibilityListener.onDialpadHidden();
            }
        }
        keypadContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(show ? View.VISIBLE : View.GONE);
        callButton.setVisibility(!show ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the selection, or inserts at the cursor, with the code when canInsertPauseOrWait
     * allows it. With no selection (-1) it appends at the end. For example in "12345" with
     * characters 1 to 3 selected, a pause gives "1,45" and the cursor lands at 2, just after the
     * comma.
     */
    private void insertPauseOrWait(char code) {
        if ((code != WAIT_CHAR) && (code != PAUSE_CHAR)) {
            throw new IllegalArgumentException("Not expected for anything other than PAUSE & WAIT");
        }
        int selectionStart = numberInput.getSelectionStart();
        int selectionEnd = numberInput.getSelectionEnd();
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        if (start == -1) {
            start = end = numberInput.length();
        }
        Editable digits = numberInput.getText();
        if (canInsertPauseOrWait(digits, start, end, code)) {
            digits.replace(start, end, Character.toString(code));
            if (start != end) {
                numberInput.setSelection(start + 1);
            }
        }
    }

    /**
     * Rejects invalid or out-of-range bounds and position 0, since a pause or wait must follow at
     * least one digit. A wait is also rejected next to another wait on either side: for "12;" with
     * the cursor at 3, the character before it is ';', so the result is false. A pause has no
     * neighbour rule.
     */
    private static boolean canInsertPauseOrWait(final CharSequence text, final int start, final int end, final char code) {
        if ((code != WAIT_CHAR) && (code != PAUSE_CHAR)) {
            throw new IllegalArgumentException("Should not be called for anything other than PAUSE & WAIT");
        }

        if ((start == -1) || (end < start)) {
            return false;
        }
        final int length = text.length();
        if ((start > length) || (end > length)) {
            return false;
        }
        if (start == 0) { // no PAUSE before DTMF sequence
            return false;
        }
        if (code == WAIT_CHAR) {
            if (text.charAt(start - 1) == WAIT_CHAR) {
                return false;
            } else if (text.length() > end) {
                if (text.charAt(end) == WAIT_CHAR) return false;
            }
        }
        return true;
    }

    private PopupMenuHelper createOverflowMenu(View anchor) {
        // show trims the inflated menu each time: pause and wait are removed when the digits are
        // empty, and only the option that switches away from the current input mode is kept, or
        // neither when the config forbids switching. onClick builds a new popup for each show, so
        // every show starts from the full inflated menu.
        PopupMenuHelper overflowMenu = new PopupMenuHelper(getContext(), anchor) {
            @Override
            public final void show() {
                Menu popupMenu = menu;
                if (isDigitsEmpty()) {
                    popupMenu.removeItem(R.id.menu_2s_pause);
                    popupMenu.removeItem(R.id.menu_add_wait);
                }
                if (AppConfig.getInstance().isPhoneDialpadAllowChangeType()) {
                    final boolean showDialpadOption = isKeypadVisible();
                    if (showDialpadOption) {
                        popupMenu.removeItem(R.id.menu_show_dialpad);
                    } else {
                        popupMenu.removeItem(R.id.menu_show_keyboard);
                    }
                } else {
                    popupMenu.removeItem(R.id.menu_show_keyboard);
                    popupMenu.removeItem(R.id.menu_show_dialpad);
                }
                super.show();
            }
        };
        overflowMenu.inflate();
        // Menu choices come back to this view's onMenuItemSelected.
        overflowMenu.onMenuItemSelectedListener = this;
        // Lets the user drag from the overflow button straight into the menu.
        anchor.setOnTouchListener(overflowMenu.getDragToOpenListener());
        return overflowMenu;
    }

    public final boolean isDigitsEmpty() {
        return numberInput.length() == 0;
    }

    /**
     * The delete button is enabled only while digits exist; a null activity leaves it unchanged.
     */
    public final void updateDeleteButton(Activity activity) {
        if (activity == null) return;
        boolean enabled = !(dialpadView.isDigitsEmpty());
        deleteButton.setEnabled(enabled);
    }

    private void showOverflowMenu() {
        overflowPopup = createOverflowMenu(overflowMenuButton);
        overflowPopup.show();
    }

    /**
     * Ignored while the panel is translated, for example mid-animation. Digits, star and pound map
     * to DTMF tones that play until the key is released; other codes such as delete play no tone
     * but still reach the digits field as a key-down, which makes the edit.
     */
    public final void sendKeyPress(int keyCode) {
        if (dialpadView == null) return;
        if (dialpadView.getTranslationY() != 0f) return;

        int tone = -1;
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                tone = ToneGenerator.TONE_DTMF_0;
                break;
            case KeyEvent.KEYCODE_1:
                tone = ToneGenerator.TONE_DTMF_1;
                break;
            case KeyEvent.KEYCODE_2:
                tone = ToneGenerator.TONE_DTMF_2;
                break;
            case KeyEvent.KEYCODE_3:
                tone = ToneGenerator.TONE_DTMF_3;
                break;
            case KeyEvent.KEYCODE_4:
                tone = ToneGenerator.TONE_DTMF_4;
                break;
            case KeyEvent.KEYCODE_5:
                tone = ToneGenerator.TONE_DTMF_5;
                break;
            case KeyEvent.KEYCODE_6:
                tone = ToneGenerator.TONE_DTMF_6;
                break;
            case KeyEvent.KEYCODE_7:
                tone = ToneGenerator.TONE_DTMF_7;
                break;
            case KeyEvent.KEYCODE_8:
                tone = ToneGenerator.TONE_DTMF_8;
                break;
            case KeyEvent.KEYCODE_9:
                tone = ToneGenerator.TONE_DTMF_9;
                break;
            case KeyEvent.KEYCODE_STAR:
                tone = ToneGenerator.TONE_DTMF_S;
                break;
            case KeyEvent.KEYCODE_POUND:
                tone = ToneGenerator.TONE_DTMF_P;
                break;
            default:
                break;
        }

        if (tone != -1) {
            dialpadView.playTone(tone, TONE_LENGTH_INFINITE);
        }

        dialpadView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // The synthetic key-down lets the field's own key handling insert or delete text at the
        // cursor.
        numberInput.onKeyDown(keyCode, event);

        // If the cursor is at the end of the text we hide it.
        final int length = numberInput.length();
        if (length == numberInput.getSelectionStart() && length == numberInput.getSelectionEnd())
            numberInput.setCursorVisible(false);
    }

    /**
     * On release the key is dropped from pressedKeys, and the tone stops only when no key is held.
     * On press the key's code is sent and the view is recorded. Views outside the twelve keys are
     * still added to the set.
     */
    @Override
    public final void onKeyPressed(View view, boolean down) {
        if (!down) {
            unregisterPressedKey(view);
            if (pressedKeys.isEmpty()) dialpadView.stopTone();
            return;
        }
        int resId = view.getId();
        if (resId == R.id.one) sendKeyPress(KeyEvent.KEYCODE_1);
        else if (resId == R.id.two) sendKeyPress(KeyEvent.KEYCODE_2);
        else if (resId == R.id.three) sendKeyPress(KeyEvent.KEYCODE_3);
        else if (resId == R.id.four) sendKeyPress(KeyEvent.KEYCODE_4);
        else if (resId == R.id.five) sendKeyPress(KeyEvent.KEYCODE_5);
        else if (resId == R.id.six) sendKeyPress(KeyEvent.KEYCODE_6);
        else if (resId == R.id.seven) sendKeyPress(KeyEvent.KEYCODE_7);
        else if (resId == R.id.eight) sendKeyPress(KeyEvent.KEYCODE_8);
        else if (resId == R.id.nine) sendKeyPress(KeyEvent.KEYCODE_9);
        else if (resId == R.id.zero) sendKeyPress(KeyEvent.KEYCODE_0);
        else if (resId == R.id.pound) sendKeyPress(KeyEvent.KEYCODE_POUND);
        else if (resId == R.id.star) sendKeyPress(KeyEvent.KEYCODE_STAR);
        pressedKeys.add(view);
    }

    private void unregisterPressedKey(View view) {
        pressedKeys.remove(view);
    }

    /**
     * Overflow opens a freshly built popup, delete sends KEYCODE_DEL through sendKeyPress, call
     * posts the current text as a NumberPickedEvent, and tapping a non-empty digits field shows
     * its cursor.
     */
    @Override
    public void onClick(View view) {
        int resId = view.getId();
        if (resId == R.id.dialpad_overflow) {
            overflowPopup = createOverflowMenu(overflowMenuButton);
            overflowPopup.show();
        } else if (resId == R.id.deleteButton) {
            sendKeyPress(KeyEvent.KEYCODE_DEL);
        } else if (resId == R.id.callButton) {
            EventBus.getInstance().post(new NumberPickedEvent(getNumberInput().getText().toString()).from(this));
        } else if (resId == R.id.digits) {
            if (!isDigitsEmpty()) {
                numberInput.setCursorVisible(true);
            }
        }
    }

    /**
     * Closes the soft keyboard over the digits field.
     */
    public final void hideKeyboard(Activity activity) {
        if (activity != null) UiUtils.hideKeyboardFromView(activity, numberInput);
    }

    /**
     * Safe before inflation: a null field is skipped.
     */
    public final void clearDigits() {
        if (numberInput != null) numberInput.getText().clear();
    }

    /**
     * Refreshes overflowMenuButton from dialpadView before animating it in or out.
     */
    public final void setOverflowButtonVisible(boolean on) {
        overflowMenuButton = dialpadView.getOverflowMenuButton();
        if (on) ViewAnimations.show(overflowMenuButton);
        else ViewAnimations.hide(overflowMenuButton);
    }

    /**
     * Reports every hover event as handled, so none reach the default hover handling.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return true;
    }

    /**
     * Implemented by the host to react when the keypad is shown or hidden through showDialpad and
     * showKeyboard.
     */
    public interface OnDialpadVisibilityListener {
        void onDialpadShown();

        void onDialpadHidden();
    }
}
