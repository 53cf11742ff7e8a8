/*
 * Relays the keyboard dialog's two events to the caller's OnInputDoneCallBack: the character count
 * unchanged, and the finished password with each "+" replaced by "%2B". With a null callback, both
 * events are dropped.
 */
package com.belrevan.unikeysdk;

import com.people.sotpkeyboard.component.InputOverCallback;

final class PasswordInputCallback implements InputOverCallback {
    final PasswordKeyboard keyboard;
    final OnInputDoneCallBack callback;

    PasswordInputCallback(PasswordKeyboard keyboard, OnInputDoneCallBack callback) {
        this.keyboard = keyboard;
        this.callback = callback;
    }

    @Override
    public final void getPwd(String data) {
        if (this.callback != null) {
            if (data != null) {
                // A null password is passed on as null; "a+b" becomes "a%2Bb".
                data = data.replace("+", "%2B");
            }
            this.callback.getInputEncrypted(data);
        }
    }

    @Override
    public final void getCharNum(int num) {
        if (this.callback != null) {
            this.callback.getCharNum(num);
        }
    }
}
