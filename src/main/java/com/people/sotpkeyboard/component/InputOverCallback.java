package com.people.sotpkeyboard.component;

/**
 * What KeyboardDialog reports to: the count after each key, and the input when done is pressed.
 */
public interface InputOverCallback {
    void getPwd(String data);

    void getCharNum(int num);
}
