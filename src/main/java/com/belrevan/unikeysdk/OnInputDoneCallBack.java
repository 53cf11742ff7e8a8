package com.belrevan.unikeysdk;

/**
 * Realize this if u want to use the secure keyboard. <br/>
 * You can get the encrypted password in this callback.<br/>
 */
public interface OnInputDoneCallBack {
    /**
     * When user finished the password's input, password keyboard will call this function<br/>
     * And the result is encrypted.<br/>
     *
     * @param data encrypted password
     */
    public void getInputEncrypted(String data);

    /**
     * When user input one char, this callback will concur.<br/>
     *
     * @param num char's number
     */
    public void getCharNum(int num);
}
