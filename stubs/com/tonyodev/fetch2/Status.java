package com.tonyodev.fetch2;

/**
 * Stand-in for the Fetch 3 download library (not served by Maven Central): the states a download
 * passes through.
 */
public enum Status {
    NONE, ADDED, QUEUED, DOWNLOADING, COMPLETED, CANCELLED, FAILED, REMOVED
}
