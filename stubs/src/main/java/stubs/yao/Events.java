// A stand-in for the app's server, for tests and local runs: the events WebSocket ({openapi}/events).
package stubs.yao;

import static stubs.yao.Json.obj;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Sends every open events socket the frames the app parses: {"type":"<event>","timestamp":<ms>,"data":{...}}.
 * It sends {"type":"ping","timestamp":..} on open and then every pingMillis (the app closes a socket that hears
 * no ping for 60 s and answers each with {"type":"pong"}, which is read and ignored here).
 */
final class Events {
    private final Set<WebSocket> clients = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "yao-stub-ping");
        t.setDaemon(true);
        return t;
    });

    Events(long pingMillis) {
        timer.scheduleAtFixedRate(() -> send("ping", null), pingMillis, pingMillis, TimeUnit.MILLISECONDS);
    }

    WebSocketListener listener() {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                clients.add(ws);
                ws.send(frame("ping", null));
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                clients.remove(ws);
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                clients.remove(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                clients.remove(ws);
            }
        };
    }

    int clientCount() {
        return clients.size();
    }

    private static String frame(String type, Map<String, Object> data) {
        return Json.write(obj("type", type, "timestamp", System.currentTimeMillis(), "data", data));
    }

    /** Sends one event to every open events socket. The app's task subscriptions need data.chat_id as a string. */
    void send(String type, Map<String, Object> data) {
        String text = frame(type, data);
        for (WebSocket ws : clients) ws.send(text);
    }

    void close() {
        timer.shutdownNow();
        for (WebSocket ws : clients) ws.close(1001, "server stopping");
        clients.clear();
    }
}
