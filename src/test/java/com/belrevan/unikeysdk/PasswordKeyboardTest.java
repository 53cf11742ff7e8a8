/*
 * Checks the keypad from UniKey.getPasswordKeyboard under Robolectric, in encrypted and plain
 * mode, by clicking views found by tag. The shared callback appends every reported count to counts
 * and keeps the latest done data in input, which the assertions read after each press sequence.
 */
package com.belrevan.unikeysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PasswordKeyboardTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> counts = new ArrayList<Integer>();
    private String input;
    private final OnInputDoneCallBack callback = new OnInputDoneCallBack() {
        @Override
        public void getInputEncrypted(String data) {
            input = data;
        }

        @Override
        public void getCharNum(int num) {
            counts.add(num);
        }
    };

    private PasswordKeyboard shownKeyboard(boolean isEncode) throws UnikeyException {
        // Six is the maximum length in every test here.
        PasswordKeyboard keyboard = UniKey.getInstance().getPasswordKeyboard(activity, callback, 6, isEncode, "unikey_keyboard");
        keyboard.show();
        return keyboard;
    }

    private static void press(PasswordKeyboard keyboard, String... keys) {
        for (String key : keys) {
            ((View) keyboard.getView(key)).performClick();
        }
    }

    @Test
    public void encryptedInputHidesTheDigits() throws Exception {
        PasswordKeyboard keyboard = shownKeyboard(true);
        assertTrue(keyboard.isShow());
        press(keyboard, "1", "2", "3", "delete", "done");
        // The three digits report 1, 2, 3, delete reports 2, and done adds no count.
        assertEquals("[1, 2, 3, 2]", counts.toString());
        // The result must look like Base64 with each '+' written as %2B, and must not contain the
        // typed digits.
        assertTrue(input, input.matches("([A-Za-z0-9/]|%2B)+=*") && !input.contains("12"));
        assertFalse(keyboard.isShow());

        // each showing draws a fresh key map
        String first = input;
        keyboard.show();
        press(keyboard, "1", "2", "done");
        // A fresh key map on each showing makes the same digits give a different result.
        assertNotEquals(first, input);

        keyboard.show();
        keyboard.hide();
        assertFalse(keyboard.isShow());
        // No view carries an empty tag.
        assertNull(keyboard.getView(""));
    }

    @Test
    public void plainInputIsTheDigitsUpToMaxLength() throws Exception {
        PasswordKeyboard keyboard = shownKeyboard(false);
        press(keyboard, "1", "2", "done");
        assertEquals("12", input);

        keyboard.show();
        // The seventh digit is dropped, so the input stops at six and the last count is 6.
        press(keyboard, "1", "2", "3", "4", "5", "6", "7", "done");
        assertEquals("123456", input);
        assertEquals(6, (int) counts.get(counts.size() - 1));

        // '+' becomes %2B and '=' is left as is.
        new PasswordInputCallback(keyboard, callback).getPwd("a+b+=");
        assertEquals("a%2Bb%2B=", input);
    }

    @Test
    public void badParametersAreRefused() {
        // A maximum length of 21 is refused with the PARAM_ERROR number, and so is a null
        // callback.
        assertEquals(-2147418112, assertThrows(UnikeyException.class, () -> UniKey.getInstance()
                .getPasswordKeyboard(activity, callback, 21, true, "unikey_keyboard")).getNumber());
        assertEquals(-2147418112, assertThrows(UnikeyException.class, () -> UniKey.getInstance()
                .getPasswordKeyboard(activity, null, 6, true, "unikey_keyboard")).getNumber());
    }
}
