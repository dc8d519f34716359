/*
 * Checked exception for a malformed feed, created with a message and, optionally, the underlying
 * cause.
 */
package com.lantetor.navcastslibrary.exceptions;

public class MalformedFeedException extends Exception {

  public MalformedFeedException(String message) {
    super(message);
  }

  public MalformedFeedException(String message, Throwable cause) {
    super(message, cause);
  }
}
