/*
 * Full-screen text entry screen driven by intent extras. "button" labels the done button, "hint"
 * and "text" fill the field, and "type" picks the keyboard kind. The activity always ends through
 * finishWithResult. Done, from the button or an editor action, returns code 2 with the typed text
 * under "input". A back key caught before the keyboard handles it returns code 1 with that text. A
 * back press that reaches the activity returns code 0 with an empty bundle.
 */
package com.galvera.Galvera.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.galvera.Galvera.R;

public class GalveraTextInputActivity
extends BaseWebActivity
implements GalveraEditText.PreImeKeyListener {
    /**
     * Callers tell done, back-from-keyboard and cancel apart only by these result codes.
     */
    public static int CANCEL_RESULT = 0;
    public static int DONE_RESULT = 2;
    public static int KEY_BACK_RESULT = 1;
    private Button doneButton = null;
    private GalveraEditText inputField = null;

    /**
     * Reads the field's current text, so an empty field still yields an "input" key holding an
     * empty string.
     */
    private void sendInputResult(int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putString("input", this.inputField.getText().toString());
        this.finishWithResult(resultCode, bundle);
    }

    @Override
    public final boolean onPreImeKey(int keyCode) {
        boolean handled;
        // A back key seen before the input method gets it ends the activity with the typed text,
        // and returning true consumes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.sendInputResult(KEY_BACK_RESULT);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Public and taking a View, which is the signature an android:onClick layout attribute
     * requires.
     */
    public void doneClicked(View view) {
        this.sendInputResult(DONE_RESULT);
    }

    @Override
    public void onBackPressed() {
        // Cancel returns an empty bundle, so unlike the other two paths there is no "input" key.
        Bundle bundle = new Bundle();
        this.finishWithResult(CANCEL_RESULT, bundle);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setContentView(R.layout.galvera_text_input);
        this.inputField = (GalveraEditText)this.findViewById(R.id.galveraTextInputInput);
        this.doneButton = (Button)this.findViewById(R.id.galveraTextInputDone);
        this.inputField.setPreImeKeyListener(this);
        Intent intent = this.getIntent();
        this.doneButton.setText(intent.getStringExtra("button"));
        this.inputField.setHint(intent.getStringExtra("hint"));
        this.inputField.setText(intent.getStringExtra("text"));
        // The "type" extra must be present, because equalsIgnoreCase is called on it directly.
        String type = intent.getStringExtra("type");
        // Plain text is applied first, so any unrecognised type ends up as single-line text.
        this.inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        if (type.equalsIgnoreCase("textarea")) {
            this.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else if (type.equalsIgnoreCase("password")) {
            this.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Masking comes from the transformation method, not the input type; without it the
            // characters would show in the field.
            this.inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else if (type.equalsIgnoreCase("email")) {
            this.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else if (type.equalsIgnoreCase("number")) {
            this.inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // Puts the cursor after the prefilled text; with no text the length is 0 and the cursor
        // sits at the start.
        this.inputField.setSelection(this.inputField.getText().length());
        this.inputField.setOnEditorActionListener(new TextView.OnEditorActionListener(){

            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Either an Enter key event or the Done action finishes the activity. Returning
                // false still lets the editor run its default handling.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    GalveraTextInputActivity.this.sendInputResult(DONE_RESULT);
                }
                return false;
            }
        });
        // Posted so showSoftInput runs after the field is attached and laid out; a request made
        // directly in onCreate can be ignored.
        this.inputField.post(new Runnable(){

            @Override
            public final void run() {
                ((InputMethodManager)GalveraTextInputActivity.this.getSystemService("input_method")).showSoftInput(GalveraTextInputActivity.this.inputField, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
