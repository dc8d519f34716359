package com.lantetor.navcastslibrary.exceptions;

/**
 * Checked exception, so callers must catch or declare it; it carries a message and no cause.
 */
public class DateFormatException extends Exception {
    /**
     * Constructs a new {@code Exception} with the current stack trace and the specified detail
     * message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public DateFormatException(String detailMessage) {
        super(detailMessage);
    }
}
