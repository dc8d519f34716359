package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

import java.util.List;

/**
 * Stand-in for the Fetch 3 download library (not served by Maven Central): a download manager.
 * Downloads are known by an id derived from their url and file. Listener events and Func
 * callbacks arrive on the main thread.
 */
public interface Fetch {

    void addListener(FetchListener listener);

    /** Queues the request; success gets the request, error gets why it was not queued. */
    void enqueue(Request request, Func<Request> func, Func<Error> func2);

    /** A snapshot of every download this instance knows. */
    void getDownloads(Func<List<Download>> func);

    void getDownloadsWithStatus(Status status, Func<List<Download>> func);

    /** Stops a queued or running download; it stays listed as CANCELLED. */
    void cancel(int id);

    void cancelAll();

    /** Queues a FAILED or CANCELLED download again, from the start. */
    void retry(int id);

    /** Forgets the download (stopping it if it runs); its file stays. */
    void remove(int id);

    void removeAll();

    void removeAllWithStatus(Status status);

    boolean isClosed();

    /** Stops every transfer; the instance takes no more work. */
    void close();

    final class Impl {

        private Impl() {
        }

        /** A new Fetch instance with the given settings. */
        public static Fetch getInstance(FetchConfiguration fetchConfiguration) {
            return new FetchImpl(fetchConfiguration);
        }
    }
}
