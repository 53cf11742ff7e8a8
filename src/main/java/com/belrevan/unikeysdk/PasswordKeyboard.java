package com.belrevan.unikeysdk;

import android.content.Context;
import android.view.WindowManager;

import com.people.sotpkeyboard.component.InputOverCallback;
import com.people.sotpkeyboard.component.KeyboardDialog;

/**
 * This is in relation to {@link UniKey#getPasswordKeyboard}.
 * provide function to show password keyboard{@link #show()},
 * judge password keyboard's show state {@link #isShow()},
 * hide password keyboard {@link #hide()} and so on.
 */
public class PasswordKeyboard {
    /**
     * The one dialog made in the constructor backs show, isShow and hide; hiding dismisses it but
     * does not replace it, so the same keyboard can be shown again.
     */
    private KeyboardDialog dialog;

    /**
     * Package-private, so callers obtain it through UniKey.getPasswordKeyboard, which checks
     * context, callback and the 0 to 20 length range first.
     */
    PasswordKeyboard(Context context,
                     OnInputDoneCallBack onInputDoneCallBack, int maxLength,
                     boolean isEncode, String layoutName) {
        InputOverCallback callback = new PasswordInputCallback(this,onInputDoneCallBack);
        dialog = new KeyboardDialog(context, callback, layoutName);
        dialog.setMaxLength(maxLength);
        dialog.setEncryption(isEncode);
        // the dialog window does not take input focus
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * show security password keyboard on the screen
     */
    public void show() {
        dialog.show();
    }

    /**
     * Judge security password keyboard show on the screen or not.
     *
     * @return whether password keyboard show on the screen
     */
    public boolean isShow() {
        return dialog.isShowing();
    }

    /**
     * make security password keyboard disappear
     */
    public void hide() {
        dialog.dismiss();
    }

    /**
     * Returns a view of the password keyboard.
     *
     * @param tag view id
     * @return the view, or null if the id is null or empty
     */
    public Object getView(String tag) {
        // A null or empty tag returns null without asking the dialog.
        if (tag == null || tag.equals("")) {
            return null;
        } else {
            return dialog.getView(tag);
        }
    }
}
