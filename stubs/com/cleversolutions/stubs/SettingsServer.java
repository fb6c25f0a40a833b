/*
 * Stand-in for the mediation settings server, which can't be had here: on 127.0.0.1 it serves,
 * for each request path, the file of that name kept in a folder, and 404 when there is none.
 */
package com.cleversolutions.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class SettingsServer {

    private final HttpServer server;

    /** Starts serving [folder]; port 0 takes a free port. */
    public SettingsServer(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File file = new File(folder, name);
            // Only files lying in the folder itself are served
            byte[] body = name.contains("/") || !file.isFile() ? null : Files.readAllBytes(file.toPath());
            System.out.println("SettingsServer: /" + name + (body == null ? " 404" : " 200"));
            // -1 sends no body; a length of 0 would mean a chunked one
            exchange.sendResponseHeaders(body == null ? 404 : 200,
                    body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: the folder of settings files, then the port (8765 when left out). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        SettingsServer server = new SettingsServer(new File(args[0]), port);
        System.out.println("SettingsServer: serving " + args[0] + " at http://127.0.0.1:" + server.getPort() + "/");
    }
}
