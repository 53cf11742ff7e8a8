package com.belrevan.unikeysdk;

import com.belrevan.coresdk.CoreException;

/**
 * If exceptions arise during the method invoked, when return the {@link UnikeyException}<br/>
 * It will include error number and error description.<br/>
 */
public class UnikeyException extends CoreException {
    /**
     * Copies both message and number, so callers see the error code the core reported.
     */
    public UnikeyException(CoreException coreException) {
        super(coreException.getMessage());
        this.number = coreException.getNumber();
    }

    /**
     * Used for checks made in this package, such as the parameter errors raised by UnikeyUrls and
     * getPasswordKeyboard.
     */
    public UnikeyException(int errorNo, String errorMsg) {
        super(errorMsg);
        number = errorNo;
    }

    /**
     * Error code, e.g. -2147418112 for a method's param error.
     */
    @Override
    public int getNumber() {
        return this.number;
    }
}
