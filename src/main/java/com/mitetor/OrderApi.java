/*
 * Builds the server's endpoint addresses once from a base address and sends one JSON body per call
 * as a blocking HTTP POST, turning every failure into "". It must run off the main thread;
 * MITETORManager calls it from a new thread each time.
 */
package com.mitetor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDK server's calls. Its base address is the setting ulu.server (a system property), this machine
 * by default.
 */
public class OrderApi {
    /**
     * Read once when the class loads, so setting ulu.server later changes nothing.
     */
    public static final String BASE_URL = System.getProperty("ulu.server", "http://localhost:18230");
    public static final String guestLoginUrl = BASE_URL + "/user/guest";
    public static final String roleUrl = BASE_URL + "/role/report";
    public static final String createOrderUrl = BASE_URL + "/order/create";
    public static final String verifyOrderUrl = BASE_URL + "/order/verify";

    /**
     * Posts the JSON to the url and returns the answer's body, "" when there is no answer.
     */
    public static String post(String json, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each to connect and to wait for data.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Only 200 counts; any other status, even another 2xx, gives "" and its body is not
            // read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // readLine drops line breaks, so a multi-line body comes back joined into one
                // line.
                for (String line; (line = in.readLine()) != null; ) {
                    body.append(line);
                }
            }
            return body.toString();
        } catch (IOException e) {
            LogUtils.getInstance().info("OrderApi", url + " failed: " + e);
            return "";
        }
    }
}
