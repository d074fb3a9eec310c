package com.soldanor.ulu;

import com.mitetor.OrderApi;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's server, on this machine at OrderApi's address: guest sign-in (one uid per
 * device, fresh tokens each time), role reports kept per uid, orders recorded at creation, and
 * verification that answers unpaid unless a test's own call marked the order paid.
 */
public class SdkServerStandIn {
    static final Map<String, String> uids = new HashMap<>();
    public static final Map<String, List<JSONObject>> roles = new HashMap<>();
    public static final Map<String, JSONObject> orders = new HashMap<>();
    static final Set<String> paidOrders = new HashSet<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", new URL(OrderApi.BASE_URL).getPort()), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try (Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A")) {
                body = answer(exchange.getRequestURI().getPath(), new JSONObject(in.hasNext() ? in.next() : "{}")).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
            } catch (JSONException | RuntimeException e) {
                body = new byte[0];
                exchange.sendResponseHeaders(400, -1);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    /** A test's own call: the order's payment has reached the server. */
    public static synchronized void markPaid(String cpOrderId) {
        paidOrders.add(cpOrderId);
    }

    static synchronized String answer(String path, JSONObject request) throws JSONException {
        switch (path) {
            case "/user/guest":
                String device = request.getString("device_id");
                if (device.isEmpty()) {
                    return reply(40004, "no device");
                }
                String uid = uids.computeIfAbsent(device, d -> String.valueOf(100001 + uids.size()));
                return reply(200, new JSONObject().put("uid", uid).put("access_token", UUID.randomUUID().toString())
                        .put("verify_token", UUID.randomUUID().toString()).put("refresh_token", UUID.randomUUID().toString())
                        .put("expires_in", "7200"));
            case "/role/report":
                JSONObject role = new JSONObject(request.getString("role")).put("type", request.getString("type"));
                roles.computeIfAbsent(request.getString("uid"), u -> new ArrayList<>()).add(role);
                System.out.println("SDK server keeps role of uid " + request.getString("uid") + ": " + role);
                return reply(200, "success");
            case "/order/create":
                orders.put(request.getString("cporderid"), request);
                System.out.println("SDK server records order " + request.getString("cporderid") + " of " + request.getString("productid"));
                return reply(200, "success");
            case "/order/verify":
                String cpOrderId = request.getString("cpOrderId");
                JSONObject order = orders.get(cpOrderId);
                String productId = new JSONObject(request.getString("purchaseData")).getString("productId");
                boolean paid = order != null && paidOrders.contains(cpOrderId) && productId.equals(order.getString("productid"));
                return paid ? reply(200, "success") : reply(40201, "unpaid");
            default:
                throw new JSONException("no such call: " + path);
        }
    }

    private static String reply(int status, Object data) throws JSONException {
        return new JSONObject().put("status", status).put("data", data).toString();
    }
}
