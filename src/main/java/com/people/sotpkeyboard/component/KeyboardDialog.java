/*
 * A dialog keypad whose twelve keys, looked up by tag in a layout, feed either a plain digit
 * buffer or the native KeyBoard. count tracks entered digits in both modes and is capped at
 * maxLength. onStart resets the input and draws a fresh native key map on each showing. After each
 * digit or delete the callback receives the count; done hands over the input and dismisses the
 * dialog.
 */
package com.people.sotpkeyboard.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.jallanex.sotp.KeyBoard;

/**
 * Shows the named layout, whose keys are wired by their android:tag. With encryption the digits go
 * only to the native KeyBoard.
 */
public class KeyboardDialog extends Dialog implements View.OnClickListener {
    /**
     * Each tag must be on a view in the layout, since the constructor attaches a listener to every
     * one.
     */
    private static final String[] KEYS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "delete", "done"};

    static {
        System.loadLibrary("sotp");
    }

    private final InputOverCallback callback;
    private final StringBuilder digits = new StringBuilder();
    private int count;
    /**
     * Stays 0 until setMaxLength is called, and with 0 every digit press is dropped.
     */
    private int maxLength;
    private boolean encryption;

    public KeyboardDialog(Context context, InputOverCallback callback, String layoutName) {
        super(context);
        this.callback = callback;
        // The layout is resolved by name in the app's own package at run time.
        setContentView(context.getResources().getIdentifier(layoutName, "layout", context.getPackageName()));
        for (String key : KEYS) {
            getView(key).setOnClickListener(this);
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public View getView(String tag) {
        return getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Each showing starts an empty input under a fresh key map. */
    @Override
    protected void onStart() {
        super.onStart();
        count = 0;
        digits.setLength(0);
        KeyBoard.FreshKeyMap();
    }

    @Override
    public void onClick(View key) {
        String tag = (String) key.getTag();
        if (tag.equals("done")) {
            // Done reports the input but no count; encrypted mode hands KeyBoard the count to
            // build its result.
            callback.getPwd(encryption ? KeyBoard.getEncPassword(count) : digits.toString());
            dismiss();
            return;
        }
        if (tag.equals("delete")) {
            // Delete on empty input changes nothing and reports nothing.
            if (count == 0) {
                return;
            }
            count--;
            if (encryption) {
                KeyBoard.deletNum();
            } else {
                // In plain mode the buffer is cut back to the new count.
                digits.setLength(count);
            }
        } else {
            // Presses past the limit are dropped silently: with a limit of 6, a seventh digit
            // leaves "123456" and triggers no callback.
            if (count >= maxLength) {
                return;
            }
            count++;
            if (encryption) {
                KeyBoard.inputNum(Integer.parseInt(tag));
            } else {
                digits.append(tag);
            }
        }
        callback.getCharNum(count);
    }
}
