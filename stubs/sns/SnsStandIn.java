/*
 * Stand-in for Amazon SNS (a server that can't be had here): an HTTP server on loopback answering
 * AmazonHandler's CreatePlatformEndpoint and Subscribe, keeping what it registered; a request it
 * can't take gets SNS's error shape.
 */
package sns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SnsStandIn {
    /** Endpoint ARN to token, and subscription ARN (the topic's ARN and a number) to endpoint ARN. */
    public final Map<String, String> endpoints = new ConcurrentHashMap<>(), subscriptions = new ConcurrentHashMap<>();
    final HttpServer mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    public SnsStandIn() throws IOException {
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        String action = form.get("Action"), app = form.get("PlatformApplicationArn"), endpoint = form.get("Endpoint");
        String token = form.getOrDefault("Token", ""), topic = form.get("TopicArn"), arn, reply;
        if ("CreatePlatformEndpoint".equals(action) && !token.isEmpty() && app != null && app.contains(":app/")) {
            // Each call makes a new ARN ending in a running count, unlike Amazon SNS, which gives
            // back the existing endpoint for a token it already has.
            endpoints.put(arn = app.replace(":app/", ":endpoint/") + "/" + endpoints.size(), token);
            reply = "<CreatePlatformEndpointResponse><CreatePlatformEndpointResult><EndpointArn>" + arn
                    + "</EndpointArn></CreatePlatformEndpointResult></CreatePlatformEndpointResponse>";
        } else if ("Subscribe".equals(action) && "application".equals(form.get("Protocol")) && endpoints.containsKey(endpoint) && topic != null) {
            // The suffix is a running count, where Amazon SNS uses a unique id.
            subscriptions.put(arn = topic + ":" + subscriptions.size(), endpoint);
            reply = "<SubscribeResponse><SubscribeResult><SubscriptionArn>" + arn + "</SubscriptionArn></SubscribeResult></SubscribeResponse>";
        } else {
            // Every refused request gets InvalidParameter, while Amazon SNS has other error codes
            // too.
            reply = "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidParameter</Code><Message>Invalid " + action + "</Message></Error></ErrorResponse>";
        }
        byte[] body = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(reply.startsWith("<Error") ? 400 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
