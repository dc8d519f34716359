/*
 * Checked exception for a feed rejected as invalid, built with a message and cause.
 */
package com.lantetor.navcastslibrary.exceptions;

public class InvalidFeedException extends Exception {

  public InvalidFeedException(String message, Throwable e) {
    super(message, e);
  }

}
