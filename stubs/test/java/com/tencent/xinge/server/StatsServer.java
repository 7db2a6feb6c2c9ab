package com.tencent.xinge.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the stats receiver at Constants.MTA_REPORT_URL (its host pointed at this machine by
 * the test hosts file): keeps each event posted to /mstat/report.
 */
public class StatsServer implements AutoCloseable {
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final HttpServer server;

    public StatsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/mstat/report", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                events.add(new JSONObject(body.toString("UTF-8")));
                // A failure reading the body or parsing it as a JSON object gets 400 and is not
                // kept.
                exchange.sendResponseHeaders(200, -1);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
