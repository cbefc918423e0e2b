/*
 * Stand-in for the notification server. The real one pushes to other people's phones, which is not
 * rebuilt here: this one takes the form that the app POSTs, prints for each entry of
 * notification_data who would get which title and body, and answers 200.
 */
package notification;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationServer {

    /** Every form taken, in the order they came. */
    public static final List<Map<String, String>> received = new CopyOnWriteArrayList<>();

    private static HttpServer server;

    /** Serves the endpoint's path on its host and port, once per process. */
    public static synchronized void start(String endpoint) throws IOException {
        if (server == null) {
            URL url = new URL(endpoint);
            server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
            server.createContext(url.getPath(), NotificationServer::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        int status = 200;
        try {
            JSONArray recipients = new JSONArray(form.get("notification_data"));
            for (int i = 0; i < recipients.length(); i++) {
                JSONObject to = recipients.getJSONObject(i);
                System.out.println("notification to " + to.optString("sender_name") + " (" + to.optString("sender_id")
                        + ", token " + to.optString("token") + "): " + form.get("title") + ": " + form.get("body"));
            }
            received.add(form);
        } catch (JSONException | NullPointerException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
