package com.tonyodev.fetch2;

/**
 * Stand-in for the Fetch 3 download library (not served by Maven Central): the networks downloads
 * may use. Only ALL (any network) is used.
 */
public enum NetworkType {
    ALL
}
