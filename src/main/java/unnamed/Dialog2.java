/*
 * Wraps an AlertDialog whose Builder collects settings and assembles them in create(). It applies
 * the title and cancel behaviour, then builds a vertical content layout holding a progress row, a
 * text input, an item list and a custom view, in that order. It then adds up to two buttons whose
 * clicks go through dispatch to the button's own listener and then the shared callback. Many
 * builder methods are aliases that write the same field, so the last call wins. In progress mode
 * the message lives in a TextView the dialog keeps itself, and setMessage and getMessageView route
 * to it.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's dialog: an AlertDialog with title, message, up to two buttons, and optionally a list
 * of items, a text input or a progress indicator. Built with {@link Builder}.
 */
public class Dialog2 extends AlertDialog {

    /** Called when a button is clicked; the dialog is dismissed afterwards. */
    public interface ButtonClickListener {
        void onClick(Dialog2 dialog, DialogAction which);
    }

    /**
     * Adds no methods, so it can be passed wherever a ButtonClickListener is taken.
     */
    public interface ButtonCallback extends ButtonClickListener {
    }

    /** Called when a list item is clicked; the dialog is dismissed afterwards. */
    public interface ItemSelectListener {
        void onSelection(Dialog2 dialog, View itemView, int position, CharSequence text);
    }

    /** Called with the entered text when the positive button of an input dialog is clicked. */
    public interface InputCallback {
        void onInput(Dialog2 dialog, CharSequence input);
    }

    /** Holds the message while a progress dialog shows; otherwise the AlertDialog's own view. */
    private TextView progressMessageView;

    /**
     * Builder.create makes the instances, and it sets progressMessageView for progress dialogs.
     */
    protected Dialog2(Context context) {
        super(context);
    }

    /** The TextView showing the message, or null when the dialog has none. */
    public TextView getMessageView() {
        if (progressMessageView != null) {
            return progressMessageView;
        }
        // The AlertDialog's message view exists only after the dialog's views are created, which
        // Builder.create forces before returning.
        return (TextView) findViewById(android.R.id.message);
    }

    @Override
    public void setMessage(CharSequence message) {
        // A progress dialog holds its text beside the bar, so the text is changed there and not in
        // the AlertDialog's own message area.
        if (progressMessageView != null) {
            progressMessageView.setText(message);
        } else {
            super.setMessage(message);
        }
    }

    public void setMessageResource(int messageResId) {
        // Resolves the string through the dialog's context and then takes the same
        // progress-or-plain route as setMessage.
        setMessage(getContext().getString(messageResId));
    }

    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View customView;
        /**
         * True by default; setCancelable(false) stops back presses from cancelling the dialog.
         */
        private boolean cancelable = true;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private ButtonClickListener onPositive;
        private ButtonClickListener onNegative;
        private ButtonClickListener callback;
        private DialogInterface.OnCancelListener onCancel;
        private boolean progress;
        private boolean indeterminate;
        private int progressMax;
        private boolean itemsMode;
        private List<CharSequence> items;
        private int[] itemIds;
        private ItemSelectListener onItemSelected;
        private boolean input;
        private boolean multiline;
        private CharSequence inputHint;
        private CharSequence inputPrefill;
        /**
         * True by default, so an input dialog passes even empty text to its callback unless
         * setInput says otherwise.
         */
        private boolean allowEmptyInput = true;
        private InputCallback inputCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleRes) {
            return setTitle(context.getText(titleRes));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder title(CharSequence title) {
            return setTitle(title);
        }

        public Builder setMessage(int messageRes) {
            return setMessage(context.getText(messageRes));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder content(CharSequence message) {
            return setMessage(message);
        }

        public Builder setView(View view) {
            this.customView = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder setPositiveButton(int textRes) {
            return setPositiveText(textRes);
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder setNegativeButton(int textRes) {
            return setNegativeText(textRes);
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder setOnPositiveClick(ButtonClickListener listener) {
            this.onPositive = listener;
            return this;
        }

        public Builder setPositiveCallback(ButtonClickListener listener) {
            return setOnPositiveClick(listener);
        }

        public Builder onPositive(ButtonClickListener listener) {
            return setOnPositiveClick(listener);
        }

        public Builder setOnNegativeClick(ButtonClickListener listener) {
            this.onNegative = listener;
            return this;
        }

        public Builder onNegative(ButtonClickListener listener) {
            return setOnNegativeClick(listener);
        }

        /** Called for every button, after the button's own listener. */
        public Builder setCallback(ButtonClickListener listener) {
            this.callback = listener;
            return this;
        }

        public Builder setOnCancel(DialogInterface.OnCancelListener listener) {
            this.onCancel = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            return setOnCancel(listener);
        }

        public Builder setProgress(boolean indeterminate, int max) {
            this.progress = true;
            // max only applies to a determinate horizontal bar; an indeterminate spinner ignores
            // it.
            this.indeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        public Builder setLoading(boolean indeterminate, int max) {
            return setProgress(indeterminate, max);
        }

        /**
         * Only marks list mode. create() also needs items, so without setItems no list is shown.
         */
        public Builder setItemsMode() {
            this.itemsMode = true;
            return this;
        }

        public Builder setItems(List<? extends CharSequence> items) {
            this.itemsMode = true;
            // Copies the items, so later changes to the caller's list don't reach the dialog.
            this.items = new ArrayList<CharSequence>(items);
            return this;
        }

        public Builder setItems(CharSequence... items) {
            // Arrays.asList wraps the varargs array, and setItems(List) then copies it.
            return setItems(Arrays.asList(items));
        }

        public Builder setItemIds(int[] itemIds) {
            this.itemIds = itemIds;
            return this;
        }

        public Builder setOnItemSelected(ItemSelectListener listener) {
            this.onItemSelected = listener;
            return this;
        }

        /**
         * Turns the input field on without a hint, prefill or callback. Entered text is delivered
         * only when setInput has supplied an InputCallback.
         */
        public Builder enableInput() {
            this.input = true;
            return this;
        }

        public Builder enableMultiline() {
            this.multiline = true;
            return this;
        }

        /**
         * With allowEmpty false, text that ValueChecks.isEmptyText flags skips the callback. The
         * positive click still reaches its listeners, and the dialog still closes.
         */
        public Builder setInput(CharSequence hint, CharSequence prefill, boolean allowEmpty, InputCallback callback) {
            this.input = true;
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.allowEmptyInput = allowEmpty;
            this.inputCallback = callback;
            return this;
        }

        public Dialog2 create() {
            final Dialog2 dialog = new Dialog2(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setCancelable(cancelable);
            if (onCancel != null) {
                dialog.setOnCancelListener(onCancel);
            }

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            // 20 dp in pixels, for example 20 px at density 1.0 and 60 px at 3.0. It is used for
            // all content padding and margins.
            int padding = (int) (20 * context.getResources().getDisplayMetrics().density);

            // Progress mode takes the place of the plain message: the text goes into the TextView
            // beside the bar and is never given to the AlertDialog.
            if (progress) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(padding, padding, padding, padding);
                // The default ProgressBar style is a spinner, so a bar that has a maximum needs
                // the horizontal style.
                ProgressBar progressBar = indeterminate ? new ProgressBar(context)
                        : new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setIndeterminate(indeterminate);
                if (!indeterminate) {
                    progressBar.setMax(progressMax);
                }
                row.addView(progressBar);
                TextView messageView = new TextView(context);
                messageView.setPadding(padding, 0, 0, 0);
                messageView.setText(message);
                row.addView(messageView);
                // Kept on the dialog so that its later setMessage calls update this TextView.
                dialog.progressMessageView = messageView;
                content.addView(row);
            } else if (message != null) {
                dialog.setMessage(message);
            }

            final EditText inputView;
            if (input) {
                inputView = new EditText(context);
                inputView.setHint(inputHint);
                inputView.setText(inputPrefill);
                // Plain text input, plus multi-line when enableMultiline was called.
                inputView.setInputType(InputType.TYPE_CLASS_TEXT
                        | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(padding, 0, padding, 0);
                content.addView(inputView, params);
            } else {
                inputView = null;
            }

            // Needs both list mode and items; setItems turns list mode on by itself.
            if (itemsMode && items != null) {
                ListView listView = new ListView(context);
                final ArrayAdapter<CharSequence> adapter =
                        new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (onItemSelected != null) {
                            // The text passed on is the CharSequence at that position as it was
                            // given to setItems.
                            onItemSelected.onSelection(dialog, view, position, adapter.getItem(position));
                        }
                        // Any item click closes the dialog, whether or not a listener is set.
                        dialog.dismiss();
                    }
                });
                content.addView(listView);
            }

            if (customView != null) {
                content.addView(customView);
            }
            // Set only when something was added, so a plain message dialog keeps the AlertDialog's
            // own layout.
            if (content.getChildCount() > 0) {
                dialog.setView(content);
            }

            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The input callback runs before the button listeners, so it has already
                        // received the text when they run.
                        if (inputView != null && inputCallback != null) {
                            CharSequence text = inputView.getText();
                            if (allowEmptyInput || !ValueChecks.isEmptyText(text.toString())) {
                                inputCallback.onInput(dialog, text);
                            }
                        }
                        dispatch(dialog, onPositive, DialogAction.POSITIVE);
                    }
                });
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        dispatch(dialog, onNegative, DialogAction.NEGATIVE);
                    }
                });
            }

            // Creates the views now, so that getMessageView() works before show().
            dialog.create();
            return dialog;
        }

        public Dialog2 build() {
            return create();
        }

        /**
         * Creates and shows in one step; the returned dialog is already visible.
         */
        public Dialog2 show() {
            Dialog2 dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * The button's own listener runs first, then the shared callback, each only when set. For
         * example, a positive click with both set calls onPositive and then callback, both with
         * POSITIVE.
         */
        private void dispatch(Dialog2 dialog, ButtonClickListener listener, DialogAction action) {
            if (listener != null) {
                listener.onClick(dialog, action);
            }
            if (callback != null) {
                callback.onClick(dialog, action);
            }
        }
    }
}
