package com.tonyodev.fetch2;

import okhttp3.Call;

/**
 * Stand-in for the Fetch 3 download library (not served by Maven Central): one download and its
 * state. Listeners and list callbacks get copies taken at the time of the event.
 */
public class Download {

    final Request request;
    volatile Status status = Status.NONE;
    volatile Error error = Error.NONE;
    volatile long downloaded;
    volatile long total = -1;
    volatile Call call;

    Download(Request request) {
        this.request = request;
    }

    Download copy() {
        Download copy = new Download(request);
        copy.status = status;
        copy.error = error;
        copy.downloaded = downloaded;
        copy.total = total;
        return copy;
    }

    public int getId() {
        return request.getId();
    }

    public long getIdentifier() {
        return request.getIdentifier();
    }

    public Status getStatus() {
        return status;
    }

    public String getFile() {
        return request.file;
    }

    /** Percent done, or -1 while the size is unknown. */
    public int getProgress() {
        if (status == Status.COMPLETED) {
            return 100;
        }
        if (total <= 0) {
            return -1;
        }
        return (int) (downloaded * 100 / total);
    }
}
