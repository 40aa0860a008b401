package com.velnenor.xperiatransfermobile2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the web servers the app reaches besides iCloud (stubs/host): the maker's config
 * server (storage.example, whose config.json PairingActivity reads) and the sites that
 * ConnectionMonitor probes for a working internet connection. It serves static files: every host
 * H is a folder {@code stubs/host/web/H}, served at {@code <loopback server>/H/...} on the server
 * of {@link ICloudStandIn}, which the app reaches for every host (ICloudStageHandler's
 * SERVER_PROPERTY); a folder answers with its index.html, a missing file with 404.
 * {@link ICloudStandIn#stop()} takes these sites off the network too (no internet).
 */
public final class WebStandIn {

    /** The sites, one folder a host. */
    public static final File SITES = new File("stubs/host/web");

    /** The server the sites were added to. */
    private static HttpServer sServer;

    private WebStandIn() {
    }

    /** Adds the sites to the iCloud stand-in's server (install that first). */
    public static synchronized void install() {
        HttpServer server = ICloudStandIn.server();
        if (server != sServer) {
            for (String host : SITES.list()) {
                server.createContext("/" + host, WebStandIn::serve);
            }
            sServer = server;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(SITES, path);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        boolean found = !path.contains("..") && file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(found ? 200 : 404, head || !found ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }
}
