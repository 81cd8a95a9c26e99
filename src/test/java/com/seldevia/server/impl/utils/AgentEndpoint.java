/*
 * Plays the index agent servlet for tests. The constructor starts an HTTP server on a free
 * loopback port, port() tells callers where to send, and stop() ends it. Each request's form comes
 * from the query string, or from the body for a POST; it is parsed into a map, kept in requests,
 * then checked. All requests share one started flag: it begins false, start sets it and shutdown
 * clears it, so status answers 100 until a start arrives.
 */
package com.seldevia.server.impl.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP endpoint on this machine that answers at PATH as the index agent servlet does: command start, shutdown or
 * status (start and shutdown need docbase, user and ticket); the agent's status in X-DM_INDEX_AGENT_STATUS (0
 * running, 100 stopped), or an error in X-DM_INDEX_AGENT_ERROR with HTTP 500.
 */
public class AgentEndpoint implements HttpHandler
{
    public static final String PATH = "/IndexAgent1/servlet/IndexAgent";

    /**
     * Synchronized because the server's threads add maps while the test reads them. The maps are
     * TreeMaps, so toString lists keys in order, as {command=shutdown, docbase=repo1, ...}.
     */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final HttpServer m_server;
    private boolean m_started;

    public AgentEndpoint() throws IOException
    {
        // Port 0 lets the system pick a free port, which port() reads back.
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext(PATH, this);
        m_server.start();
    }

    public int port()
    {
        return m_server.getAddress().getPort();
    }

    /** A port of this machine where nothing listens. */
    public static int closedPort() throws IOException
    {
        // The closed socket still gives its port number, and once it is closed nothing listens
        // there.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        s.close();
        return s.getLocalPort();
    }

    public void stop()
    {
        m_server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        // A POST's body replaces the query string entirely.
        String form = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod()))
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) >= 0;)
                body.write(b);
            form = new String(body.toByteArray(), StandardCharsets.UTF_8);
        }
        Map<String, String> p = new TreeMap<String, String>();
        // Pairs without '=' or with an empty name are dropped, and only values are URL-decoded.
        // For example, command=start&x&docbase=repo%31 gives {command=start, docbase=repo1}. A
        // repeated name keeps its last value.
        for (String pair : (form == null ? "" : form).split("&"))
            if (pair.indexOf('=') > 0)
                p.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        requests.add(p);
        String command = p.get("command");
        String error = null;
        // The checks run in this order, so an unknown command without docbase, user or ticket
        // reports missing login arguments, not invalid command. Status alone needs no login and
        // leaves the flag as it is.
        if (command == null)
            error = "missing argument command";
        else if (!command.equals("status") && (p.get("docbase") == null || p.get("user") == null || p.get("ticket") == null))
            error = "missing login arguments";
        else if (command.equals("start") || command.equals("shutdown"))
            m_started = command.equals("start");
        else if (!command.equals("status"))
            error = "invalid command " + command;
        byte[] body = ("<html>" + (error == null ? command : "Failed with error message: " + error) + "</html>").getBytes();
        if (error == null)
            exchange.getResponseHeaders().add("X-DM_INDEX_AGENT_STATUS", m_started ? "0" : "100");
        else
            exchange.getResponseHeaders().add("X-DM_INDEX_AGENT_ERROR", error);
        exchange.sendResponseHeaders(error == null ? 200 : 500, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
