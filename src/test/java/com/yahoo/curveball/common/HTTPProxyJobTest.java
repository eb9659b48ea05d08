/*
 * Checks that the HTTPProxyTest job sends each input pair as one HTTP request through a proxy. It
 * starts a loopback HTTP server that records request URIs, installs a default ProxySelector that
 * sends requests to that server, runs the job, then restores the global state and compares the
 * sorted URIs.
 */
package com.yahoo.curveball.common;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.yahoo.curveball.JobTestBase;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HTTPProxyJobTest extends JobTestBase {

    @Test
    public void reducerSendsEachPairThroughTheProxy() throws Exception {
        // Synchronized because the server handler runs on server threads while the test thread
        // reads the list.
        List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        ProxySelector previous = ProxySelector.getDefault();
        // hands the proxy the reducer names, proxy.example:4080, to the test server
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // The properties are read on each select call, so they are checked at request
                // time, after the job has set them.
                boolean named = "proxy.example".equals(System.getProperty("http.proxyHost"))
                        && "4080".equals(System.getProperty("http.proxyPort"));
                return List.of(named ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            run(HTTPProxyTest::main, in("pairs.txt", "Hotel\tinn", "flight\tplane"), out());
        } finally {
            // The selector, server and proxy properties are restored or cleared in finally, so
            // later tests see the default global state.
            ProxySelector.setDefault(previous);
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // Arrival order is not fixed, so the requests are sorted; the expected keys are
        // lower-cased, since input "Hotel" shows up as "hotel".
        requests.sort(null);
        assertEquals(list("http://kv-gateway.example:7379/SET/flight/plane",
                "http://kv-gateway.example:7379/SET/hotel/inn"), requests);
    }
}
