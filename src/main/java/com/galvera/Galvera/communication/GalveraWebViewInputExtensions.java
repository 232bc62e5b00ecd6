/*
 * Lets a web view show native pickers for HTML date and text fields. The injected JavaScript
 * catches focus on those fields and blurs them. It numbers each request from a counter on window,
 * calls datePicker or textInput on the JavaScript object it names, and stores a per-id callback on
 * window. The Java side opens a DatePickerDialog or a text-input activity, and when that closes it
 * runs JavaScript that calls the callback, which fills the field and deletes itself.
 */
package com.galvera.Galvera.communication;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.DatePicker;

import com.galvera.Galvera.common.JsEscaper;
import com.galvera.Galvera.view.ActivityLauncher;
import com.galvera.Galvera.view.GalveraTextInputActivity;
import com.galvera.Galvera.view.GalveraWebView;

public class GalveraWebViewInputExtensions {

    /**
     * actionLabel is placed raw between single quotes as the fallback for data-action-label, so it
     * must not contain a single quote or backslash. For "Send", the joined code reads
     * ...getAttribute('data-action-label') || 'Send'); ...
     */
    public static String textInputJsSnippet(String actionLabel) {
        return TEXT_INPUT_JS_SNIPPET_1H + actionLabel + TEXT_INPUT_JS_SNIPPET_2H;
    }

    /**
     * Converts between the 1-based month in the "Y-MM-DD" value and the 0-based month that
     * datePicker uses. A value ending "-03-07" opens at month 2, and callback month 2 is written
     * back as "03". With no value the picker falls back to today, and Date.getMonth is already
     * 0-based. A callback with no date only lets the field open the picker again.
     */
    public static String DATE_PICKER_JS_SNIPPET = "document.body.addEventListener('focus', function (e) { if (window.ieDateInputDisabled) { return; } var target = e.target; if (target.tagName.toLowerCase() != 'input' || target.getAttribute('type') !== 'date') { return; } e.preventDefault(); e.stopPropagation(); if (target.getAttribute('data-focused') == '1') { return; }  target.setAttribute('data-focused', '1'); target.blur(); var value = target.value; var parts = value.split('-'); if (parts.length < 3) { var curdate = new Date(); parts = [curdate.getFullYear(), curdate.getMonth(), curdate.getDate()]; } else { parts[1] = Number(parts[1]) - 1; } var y = Number(parts[0]); var m = Number(parts[1]); var d = Number(parts[2]); window.next_date_picker_id = window.next_date_picker_id || 0; id = window.next_date_picker_id++; everyplayinput.datePicker(id, y, m, d); console.log('write opening ' + id); window['datepicker_cb_' + id] = function (year, month, day) { delete window['datepicker_cb_' + id]; if (year !== undefined) { month++; if (month < 10) { month = '0' + month;  } if (day < 10) { day = '0' + day; } target.value = year + '-' + month + '-' + day; } target.setAttribute('data-focused', '0');  } }, true);";

    /**
     * Only textarea and input types text, password, email and number are intercepted.
     * data-focused='1' keeps a second dialog from opening while one is pending.
     */
    public static String TEXT_INPUT_JS_SNIPPET_1H = "document.body.addEventListener('focus', function (e) { if (window.ieTextInputDisabled) { return; } var target = e.target; if (target.tagName.toLowerCase() != 'input' && target.tagName.toLowerCase() != 'textarea') { return; } if (target.tagName.toLowerCase() == 'input' && ['text', 'password', 'email', 'number'].indexOf(target.type) == -1) { return; } e.preventDefault(); e.stopPropagation(); if (target.getAttribute('data-focused') == '1' || target.getAttribute('data-disable-ie') == '1') { return; }  target.setAttribute('data-focused', '1'); target.blur(); var type = 'text'; if (target.tagName.toLowerCase() == 'textarea') { type = 'textarea' } else if (target.type != null) { type = target.type; } var value = target.value; window.next_text_input_id = window.next_text_input_id || 0; id = window.next_text_input_id++; everyplayinput.textInput(id, value || '', type, target.getAttribute('placeholder') || '', target.getAttribute('data-action-label') || '";

    /**
     * Closes the textInput call begun in the first half and defines the callback. The callback
     * records resultCode in data-last-exit-code, sets the value, clears data-focused, and
     * dispatches a change event, since a value set from script fires none. The trailing true
     * registers the listener for the capture phase, which is how a listener on body sees focus,
     * because focus does not bubble.
     */
    public static String TEXT_INPUT_JS_SNIPPET_2H = "'); console.log('write opening ' + id); window['textinput_cb_' + id] = function (input, resultCode) { delete window['textinput_cb_' + id]; target.setAttribute('data-last-exit-code', resultCode); target.value = input; target.setAttribute('data-focused', '0'); var evt; if (window.Event) { evt = new Event('change'); } else {evt = document.createEvent('HTMLEvents'); evt.initEvent('change', false, true);} target.dispatchEvent(evt);  } }, true);";

    private GalveraWebView webView;

    public GalveraWebViewInputExtensions(GalveraWebView webView) {
        this.webView = webView;
    }

    /**
     * initMonth goes to DatePickerDialog unchanged, so it must be 0-based, as the snippet supplies
     * it. onDateSet reports the month the same 0-based way, and it is passed back as is.
     */
    @JavascriptInterface
    public void datePicker(final String callbackId, int initYear, int initMonth, int initDay) {
        DatePickerDialog dialog = new DatePickerDialog(webView.getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // callbackId is escaped because it sits inside a quoted key in the generated code;
                // the three numbers are formatted with %d and need no escaping.
                webView.runJavascript(String.format("window['datepicker_cb_%s'](%d,%d,%d);", JsEscaper.escape(callbackId), year, month, day));
            }
        }, initYear, initMonth, initDay);
        // A dismissed dialog calls back with no date, so the field keeps its value and opens again.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                webView.runJavascript(String.format("window['datepicker_cb_%s']();", JsEscaper.escape(callbackId)));
            }
        });
        dialog.show();
    }

    /**
     * Sends the field's text, type, placeholder and action label to the text-input activity as
     * extras. When the activity returns, this calls the field's callback with the resulting text
     * and the result code.
     */
    @JavascriptInterface
    public void textInput(final String callbackId, String text, String type, String hint, String button) {
        // Kept so that a cancel can restore the text the field held when the dialog opened.
        final String input = text;
        final Intent intent = ActivityLauncher.createIntent(ActivityLauncher.ActivityTarget.TEXT_INPUT);
        intent.putExtra("text", text);
        intent.putExtra("hint", hint);
        intent.putExtra("type", type);
        intent.putExtra("button", button);
        ActivityResultListener resultListener = new ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data, Bundle extras) {
                // A cancelled input hands the original text back to the page
                String text = "";
                if (resultCode == GalveraTextInputActivity.CANCEL_RESULT) {
                    text = input;
                } else if (extras.containsKey("input")) {
                    text = extras.getString("input");
                }
                String escapedText = JsEscaper.escape(text);
                // The text lands inside a single-quoted JS string, so it is escaped just like the
                // id; resultCode is formatted as a number and ends up in data-last-exit-code.
                webView.runJavascript(String.format("window['textinput_cb_%s']('%s', %d);", JsEscaper.escape(callbackId), escapedText, resultCode));
            }

        };
        // No callback runs until the activity finishes, so data-focused stays '1' on the field
        // until then and further focus events are ignored.
        ActivityLauncher.startActivityForResult(intent, resultListener);
    }

}
