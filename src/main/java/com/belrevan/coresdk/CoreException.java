package com.belrevan.coresdk;

/**
 * An error of the core, with the error number that reaches the app through UnikeyException.
 */
public class CoreException extends Exception {
    public static final int PARAM_ERROR = -2147418112;
    public static final int NOT_INIT = -2147418111;
    public static final int NO_PLUGIN = -2147418110;
    /** The server could not be reached, or refused. */
    public static final int SERVER_ERROR = -2147418109;
    public static final int CRYPTO_ERROR = -2147418108;
    /** No checkApp has passed. */
    public static final int NO_SESSION = -2147418107;
    /** The app's signature or package file can't be read. */
    public static final int APP_INFO_ERROR = -2147418106;

    protected int number;

    public CoreException(String message) {
        super(message);
    }

    public CoreException(int number, String message) {
        super(message);
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
