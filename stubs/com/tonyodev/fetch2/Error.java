package com.tonyodev.fetch2;

/**
 * Stand-in for the Fetch 3 download library (not served by Maven Central): why a download failed
 * or a request could not be queued. Callers show its name.
 */
public enum Error {
    NONE, UNKNOWN, REQUEST_NOT_SUCCESSFUL, CONNECTION_TIMED_OUT,
    UNKNOWN_HOST, NO_NETWORK_CONNECTION, FILE_NOT_CREATED
}
