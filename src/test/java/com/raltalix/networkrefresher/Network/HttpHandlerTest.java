/*
 * Runs a local JDK HTTP server and checks that makeServiceCall returns the body for a served path
 * and null for an unknown one.
 */
package com.raltalix.networkrefresher.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHandlerTest {

    @Test
    public void returnsTheBodyOrNullWhenTheCallFails() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json", exchange -> {
            byte[] body = "{\"query\":\"198.51.100.4\"}".getBytes("UTF-8");
            // Other methods get 405, so the matching body also proves that the handler sent a GET.
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("GET") ? 200 : 405, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("{\"query\":\"198.51.100.4\"}", new HttpHandler().makeServiceCall(base + "/json"));
            // No context matches /missing, so the JDK server answers 404 and the handler returns
            // null.
            assertNull(new HttpHandler().makeServiceCall(base + "/missing"));
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
