package com.tonyodev.fetch2core;

/**
 * Stand-in for the Fetch 3 download library (not served by Maven Central): a byte range of a
 * download. Each download here is fetched as one block, from byte 0 to the end of the file.
 */
public class DownloadBlock {
}
