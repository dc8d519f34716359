package com.tonyodev.fetch2core;

/**
 * Stand-in for the Fetch 3 download library (not served by Maven Central): a byte range of a
 * download. Each download here is fetched as one block, from byte 0 to the end of the file.
 */
public class DownloadBlock {

    private final int downloadId;
    private final long endByte;
    private final long downloadedBytes;

    public DownloadBlock(int downloadId, long endByte, long downloadedBytes) {
        this.downloadId = downloadId;
        this.endByte = endByte;
        this.downloadedBytes = downloadedBytes;
    }

    public int getDownloadId() {
        return downloadId;
    }

    /** The last byte of the block, or -1 while the size is unknown. */
    public long getEndByte() {
        return endByte;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }
}
