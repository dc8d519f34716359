package com.tonyodev.fetch2;

/**
 * Stand-in for the Fetch 3 download library (not served by Maven Central): what to download
 * (url) and where to write it (file), tagged with a group id and a caller identifier.
 */
public class Request {

    final String url;
    final String file;
    private int groupId;
    private long identifier;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** Stable id of the url and file pair: the same request always gets the same id. */
    int getId() {
        return 31 * url.hashCode() + file.hashCode();
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }
}
