/*
 * The operator side of the bridge stand-in, as a tester uses it: confirm a pairing code, queue
 * requests, proposals and links, and read what the device answered.
 */
package com.teltelio.eclipse.hello.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Operator {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private Operator() {}

    /** Posts the form fields (name, value, name, value, ...) and returns the answer. */
    static String post(String path, String... fields) throws Exception {
        final StringBuilder form = new StringBuilder();
        for (int index = 0; index < fields.length; index += 2) {
            form.append(index == 0 ? "" : "&").append(fields[index]).append('=')
                .append(URLEncoder.encode(fields[index + 1], StandardCharsets.UTF_8));
        }
        final HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(
                URI.create(System.getProperty("bridge.operator") + path))
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    static String state() throws Exception {
        return post("/state");
    }

    /** Waits for the first log line that starts with the prefix and returns the rest of it. */
    static String await(String prefix) throws Exception {
        final String[] found = new String[1];
        Ui.waitUntil(() -> {
            try {
                Ui.settle(200);
                for (String line : state().split("\n")) {
                    if (line.startsWith(prefix)) {
                        found[0] = line.substring(prefix.length());
                        return true;
                    }
                }
                return false;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }, 60_000);
        return found[0];
    }

    /** Queues a request such as "read <editor id>" and returns the device's decrypted answer. */
    static String ask(String request) throws Exception {
        return await("answer " + post("/queue", "request", request) + " ");
    }

    static String field(String json, String pattern) {
        final Matcher matcher = Pattern.compile(pattern).matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }
}
