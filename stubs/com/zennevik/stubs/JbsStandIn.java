/*
 * Stand-in for the two servers that the app reaches and that can't be had here: the file-based
 * message relay (queue, poll, altPoll) and the bidding server that reads the relay and answers.
 * It keeps the relay files in memory and the bidding state of one user, over the items of
 * stubs/catalogue.json, and serves stubs/placeholder.png as every item's image.
 * Start: JbsStandIn.start(port), or main with the port as its argument.
 */
package com.zennevik.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JbsStandIn {
    private static final ObjectMapper mapper = new ObjectMapper();
    /** Relay file times only ever grow, across instances too. */
    private static long lastTime;

    private final HttpServer server;
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
    // the relay: file id -> content and modification time
    private final Map<String, String> contents = new ConcurrentHashMap<>();
    private final Map<String, Long> times = new ConcurrentHashMap<>();
    // the bidding server: the catalogue and one user's list, own items, sniper bids and credit
    private final Map<String, ObjectNode> catalogue = new HashMap<>();
    private final Set<String> ownItems = new LinkedHashSet<>();
    private final Set<String> userList = new LinkedHashSet<>();
    private final Map<String, Float> sniperBids = new HashMap<>();
    private final Map<String, Integer> leadTimes = new HashMap<>();
    private float balance;
    private long expireTime;

    private JbsStandIn(int port, File dir) throws IOException {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, JsonNode>> entries = mapper.readTree(new File(dir, "catalogue.json")).fields();
        while (entries.hasNext()) {
            Map.Entry<String, JsonNode> e = entries.next();
            ObjectNode item = (ObjectNode) e.getValue();
            item.put("id", e.getKey());
            item.put("nEndTime", now + item.remove("endsInMinutes").asLong() * 60000L);
            if (item.has("own") && item.remove("own").asBoolean()) {
                ownItems.add(e.getKey());
            }
            catalogue.put(e.getKey(), item);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/queue", this::queue);
        server.createContext("/poll", this::poll);
        server.createContext("/altPoll", this::altPoll);
        server.createContext("/image.png", ex -> send(ex, Files.readAllBytes(new File(dir, "placeholder.png").toPath())));
        server.start();
    }

    /** Starts on the port (0: a free one), with the data files of the folder stubs/. */
    public static JbsStandIn start(int port) throws IOException {
        return new JbsStandIn(port, new File("stubs"));
    }

    public static void main(String[] args) throws IOException {
        JbsStandIn s = start(Integer.parseInt(args[0]));
        System.out.println("Stand-in relay and bidding server on http://127.0.0.1:" + s.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        later.shutdownNow();
    }

    /** Credit is paid for: only a test's own call gives it. */
    public synchronized void giveCredit(float balance, long expireTime) {
        this.balance = balance;
        this.expireTime = expireTime;
    }

    // ---- the relay

    private synchronized void write(String fileId, String content) {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        contents.put(fileId, content);
        times.put(fileId, lastTime);
    }

    private void queue(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            write(form.get("fileId"), form.get("message"));
            send(ex, ("OK," + times.get(form.get("fileId"))).getBytes(StandardCharsets.UTF_8));
        } else {
            String content = contents.get(params(ex.getRequestURI().getRawQuery()).get("fileId"));
            send(ex, content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void altPoll(HttpExchange ex) throws IOException {
        Long time = times.get(params(ex.getRequestURI().getRawQuery()).get("fileId"));
        send(ex, ("t:" + (time == null ? 0 : time) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The relay tells the bidding server that the file changed; it answers once it has handled it. */
    private void poll(HttpExchange ex) throws IOException {
        Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        send(ex, handle(mapper.readTree(contents.get(form.get("fileId")))).getBytes(StandardCharsets.UTF_8));
    }

    // ---- the bidding server

    private synchronized String handle(JsonNode message) throws IOException {
        String cmd = message.path("cmd").asText();
        String itemId = message.path("itemId").asText();
        Set<String> ids = new LinkedHashSet<>();
        if ("addByNumbers".equals(cmd) || "refresh".equals(cmd)) {
            for (JsonNode id : message.path("itemIds")) {
                if (catalogue.containsKey(id.asText())) {
                    ids.add(id.asText());
                }
            }
            if ("refresh".equals(cmd) && !message.has("itemIds")) {
                ids.addAll(userList);
            }
        } else if ("addMyEBay".equals(cmd)) {
            ids.addAll(ownItems);
        } else if ("scheduleBid".equals(cmd)) {
            sniperBids.put(itemId, (float) message.path("maxBid").asDouble());
            leadTimes.put(itemId, message.path("leadTime").asInt());
            ids.add(itemId);
        } else if ("cancelBids".equals(cmd)) {
            sniperBids.remove(itemId);
            ids.add(itemId);
        }
        if (cmd.startsWith("add")) {
            userList.addAll(ids);
        }
        String reply = reply(cmd, message, ids);
        if (message.has("messageId") && message.has("fileId")) {
            String fileId = message.get("fileId").asText();
            if ("refresh".equals(cmd)) {
                ObjectNode progress = mapper.createObjectNode().put("cmd", "progress");
                progress.set("messageId", message.get("messageId"));
                write(fileId, progress.toString());
                later.schedule(() -> {
                    write(fileId, reply(cmd, message, ids));
                    return null;
                }, 300, TimeUnit.MILLISECONDS);
            } else {
                write(fileId, reply);
            }
        }
        return reply;
    }

    private synchronized String reply(String cmd, JsonNode message, Set<String> ids) {
        ObjectNode reply = mapper.createObjectNode().put("cmd", cmd);
        if (message.has("messageId")) {
            reply.set("messageId", message.get("messageId"));
        }
        ArrayNode items = reply.putArray("items");
        for (String id : ids) {
            ObjectNode item = catalogue.get(id).deepCopy();
            item.put("bEnded", item.get("nEndTime").asLong() <= System.currentTimeMillis());
            item.put("sImage", "http://127.0.0.1:" + getPort() + "/image.png");
            item.put("fMySniperBid", sniperBids.getOrDefault(id, 0f));
            item.put("nLeadTIme", leadTimes.getOrDefault(id, 0));
            items.add(item);
        }
        reply.putObject("credit").put("balance", balance).put("expireTime", expireTime);
        return reply.toString();
    }

    // ---- HTTP

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        // -1: no body, sent as Content-Length 0
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
