package com.lantetor.harness;

import catalog.CatalogServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;

/**
 * Starts the catalog server (stubs/catalog, the stand-in for the iTunes search and chart API and the
 * podcast hosts) once per JVM on a free loopback port, and maps the hosts the app's code names onto
 * it, so runs and tests never reach the internet and no product code changes: a
 * URLStreamHandlerFactory sends http and https URLs for {@link #HOSTS} to the server; every other URL
 * goes to the JDK's own handlers. Robolectric loads this class once per sandbox, so the JVM-wide
 * state (the server's address) lives in the system property catalog.base.
 */
public final class Catalog {
    /** The iTunes search host, the chart host of arrays.xml, and the feed host Podcast retries invalid feeds on. */
    public static final List<String> HOSTS = List.of("itunes.apple.com", "rss.itunes.apple.com", "feed.podbean.com");

    private Catalog() {
    }

    /** Starts the server and installs the host mapping on the first call; returns the server's base URL, http://127.0.0.1:port. */
    public static synchronized String start() {
        String base = System.getProperty("catalog.base");
        if (base == null) {
            try {
                base = "http://127.0.0.1:" + CatalogServer.start(0).getAddress().getPort();
                // URLs made before the factory is set keep the JDK's handlers; relative to them
                // a URL of the same protocol gets the JDK's handler too.
                URL http = new URL("http://127.0.0.1/");
                URL https = new URL("https://127.0.0.1/");
                String target = base;
                URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") || protocol.equals("https")
                        ? new MappingHandler(protocol.equals("http") ? http : https, http, target) : null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("catalog.base", base);
        }
        return base;
    }

    private static final class MappingHandler extends URLStreamHandler {
        private final URL jdk;
        private final URL jdkHttp;
        private final String target;

        MappingHandler(URL jdk, URL jdkHttp, String target) {
            this.jdk = jdk;
            this.jdkHttp = jdkHttp;
            this.target = target;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            if (HOSTS.contains(u.getHost())) {
                // Like Android's URL connection, send a space in the URL encoded.
                return new URL(jdkHttp, target + u.getFile().replace(" ", "%20")).openConnection();
            }
            return new URL(jdk, u.toExternalForm()).openConnection();
        }

        @Override
        protected int getDefaultPort() {
            return jdk.getDefaultPort();
        }
    }
}
