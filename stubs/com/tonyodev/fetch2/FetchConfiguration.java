package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2okhttp.OkHttpDownloader;

/**
 * Stand-in for the Fetch 3 download library (not served by Maven Central): the settings of a
 * Fetch instance, made with its Builder.
 */
public class FetchConfiguration {

    final Context context;
    final int concurrentLimit;
    final boolean logging;
    final OkHttpDownloader httpDownloader;
    final boolean retryOnNetworkGain;

    private FetchConfiguration(Builder builder) {
        context = builder.context;
        concurrentLimit = builder.concurrentLimit;
        logging = builder.logging;
        httpDownloader = builder.httpDownloader;
        retryOnNetworkGain = builder.retryOnNetworkGain;
    }

    public static class Builder {

        private final Context context;
        private int concurrentLimit = 1;
        private boolean logging;
        private OkHttpDownloader httpDownloader;
        private boolean retryOnNetworkGain;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /** How many downloads run at once; the rest wait in the queue. */
        public Builder setDownloadConcurrentLimit(int limit) {
            concurrentLimit = limit;
            return this;
        }

        /** Logs each download event to logcat. */
        public Builder enableLogging(boolean enabled) {
            logging = enabled;
            return this;
        }

        public Builder setHttpDownloader(OkHttpDownloader downloader) {
            httpDownloader = downloader;
            return this;
        }

        /** Re-queues downloads that failed for want of a network when a network comes up. */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            retryOnNetworkGain = enabled;
            return this;
        }

        /** ALL is the only type here: downloads run on whatever network there is. */
        public Builder setGlobalNetworkType(NetworkType networkType) {
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
