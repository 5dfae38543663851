/*
 * Dialpad digit field that keeps the soft keyboard closed and reports itself as no text editor.
 * setIsTextEditor(true) turns both back on.
 */
package com.bribevik.sip.gui.widget.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Digits field of the dialpad. While it is not a text editor, the keypad feeds it and the soft
 * keyboard stays closed; as a text editor it takes keyboard input like any EditText.
 */
public class DialpadEditText extends EditText {

    private boolean textEditor = false;

    public DialpadEditText(Context context) {
        super(context);
        // Set in every constructor, because the field always starts as a keypad-only field.
        setShowSoftInputOnFocus(false);
    }

    public DialpadEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
    }

    public DialpadEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setShowSoftInputOnFocus(false);
    }

    public void setIsTextEditor(boolean isTextEditor) {
        this.textEditor = isTextEditor;
        setShowSoftInputOnFocus(isTextEditor);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // When this returns false, the input method does not treat the field as a text editor, so
        // focusing it does not open a keyboard for it.
        return textEditor;
    }
}
