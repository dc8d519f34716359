package com.tonyodev.fetch2okhttp;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Stand-in for the Fetch 3 download library's OkHttp module (not served by Maven Central): makes
 * the HTTP calls of the downloads with the OkHttpClient it is given.
 */
public class OkHttpDownloader {

    private final OkHttpClient client;

    public OkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    /** A GET call for the url, not yet executed. */
    public Call newCall(String url) {
        return client.newCall(new Request.Builder().url(url).build());
    }
}
