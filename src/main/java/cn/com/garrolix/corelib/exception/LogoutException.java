/*
 * Checked exception with the standard Exception constructor forms, including a protected one that
 * controls whether suppression is enabled and the stack trace is writable.
 */
package cn.com.garrolix.corelib.exception;

public class LogoutException extends Exception {

    public LogoutException() {
    }

    public LogoutException(String detailMessage) {
        super(detailMessage);
    }

    public LogoutException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public LogoutException(Throwable throwable) {
        super(throwable);
    }

    protected LogoutException(String detailMessage, Throwable throwable, boolean enableSuppression,
            boolean writableStackTrace) {
        super(detailMessage, throwable, enableSuppression, writableStackTrace);
    }
}
