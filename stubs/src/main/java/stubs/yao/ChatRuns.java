// A stand-in for the app's server, for tests and local runs: the chat WebSocket ({openapi}/agent/tasks/{chatId}/ws)
// and the runs it streams.
package stubs.yao;

import static stubs.yao.Json.obj;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Client to server (JSON text frames):
 *   {"type":"read","locale":..,["since":seq]}  {"type":"read","before":firstId,"limit":n}
 *   {"type":"run","messages":[{"role":"user","content":<string or parts>}],"metadata":{"user_msg_id":..,
 *       "assistant_id","column_id","workspace_id" (first run)},"assistant_id":..,"model":..,"locale":..}
 *   {"type":"stop"}  {"type":"retry"} (answers the last user message again; the previous answer stays and the new one follows)
 *   {"type":"repeat"} (sends the last user message again as a new turn)
 * Server to client:
 *   {"type":"read_complete","messages":[..],"has_more":b,"assistants":{id:{assistant_id,name,avatar}},"first_id":n,
 *       "live":b}; with "since" it is live=true and the messages after that sequence follow as single frames.
 *   {"type":"live_status","status":"running"} after a read while a run goes on.
 *   {"type":"error","data":{"message":..}} for a bad frame, or "busy" while a run goes on.
 *   ChatMessage frames {type, message_id, props, assistant_id, assistant_name, assistant_avatar, delta, delta_action,
 *       metadata:{timestamp, sequence}}, among them {"type":"event","props":{"event":"stream_start"|"stream_end",..}}.
 *
 * A run's reply is made from the user's message. It always streams a loading marker (ended by props.done=true) and
 * a text block. Words in the message add blocks: "thinking", "tool", "execute", "todo", "plan", "job", "agent" (a
 * sub-agent with a child message via props.parent_message_id), "question", "image", "audio", "video", "error" (the
 * run fails), or
 * "all" for every one of them but "error"; "slow" makes the stream 8 times slower. Answers sent from a question block
 * (<Answer question=".." value="..">..</Answer>) are read back in the reply.
 * Block props: thinking {content}; tool_call {tool, name, arguments (JSON text), status, result (JSON text), summary};
 * execute {name, semantic_type, status, summary, input (JSON), output (JSON)};
 * todo {todos:[{id, content, status}]}; plan {name, content}; job {name, status, progress (0-100), summary};
 * agent {subagent_type, name, status, input, summary}; question {questions:[{question, header,
 * options:[{label, description}], multiSelect}]}; image {url, alt}; audio {url, format, duration, content};
 * video {url, format, duration, thumbnail} (a placeholder MP4, not decodable, and a PNG thumbnail); error {message, code, details}; text {content}.
 * A finished run sets the task's run_status (completed, waiting after a question, failed, cancelled after a stop),
 * adds an inbox mail (type completed, input or failed; none after a stop), appends to the transcript in the chat's
 * workspace (chats/<chatId>/transcript.md and index.html), and sends task.updated and mail.new on the events socket.
 */
final class ChatRuns {
    private static final Pattern ANSWER =
        Pattern.compile("<Answer\\s+question=\"([^\"]+)\"\\s+value=\"([^\"]+)\">([^<]*)</Answer>");
    private static final List<String> KINDS =
        List.of("thinking", "tool", "execute", "todo", "plan", "job", "agent", "question", "image", "audio", "video",
            "error");

    private final Store st;
    private final Events events;
    volatile long delayMs;
    private final Map<String, Set<WebSocket>> sockets = new ConcurrentHashMap<>();
    private final Map<String, Run> running = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "yao-stub-run");
        t.setDaemon(true);
        return t;
    });

    ChatRuns(Store st, Events events, long delayMs) {
        this.st = st;
        this.events = events;
        this.delayMs = delayMs;
    }

    /** base is the server's URL as the client reached it (for the absolute media URLs in replies). */
    WebSocketListener listener(String chatId, String base) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                sockets.computeIfAbsent(chatId, k -> ConcurrentHashMap.newKeySet()).add(ws);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                try {
                    handle(ws, chatId, base, Json.map(Json.parse(text)));
                } catch (RuntimeException e) {
                    sendError(ws, e.getMessage());
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                drop(chatId, ws);
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                drop(chatId, ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                drop(chatId, ws);
            }
        };
    }

    private void drop(String chatId, WebSocket ws) {
        Set<WebSocket> set = sockets.get(chatId);
        if (set != null) set.remove(ws);
    }

    private static void sendError(WebSocket ws, String message) {
        ws.send(Json.write(obj("type", "error", "data", obj("message", message == null ? "error" : message))));
    }

    private void handle(WebSocket ws, String chatId, String base, Map<String, Object> m) {
        String type = Json.str(m, "type");
        if (type == null) throw new IllegalArgumentException("a frame needs a \"type\"");
        switch (type) {
            case "read" -> read(ws, chatId, m);
            case "run", "retry", "repeat" -> start(ws, chatId, base, m, type);
            case "stop" -> {
                Run r = running.get(chatId);
                if (r != null) r.stopped = true;
            }
            default -> sendError(ws, "unknown frame type: " + type);
        }
    }

    // ---------------------------------------------------------------- history

    private void read(WebSocket ws, String chatId, Map<String, Object> m) {
        Long before = Json.num(m.get("before")), since = Json.num(m.get("since")), lim = Json.num(m.get("limit"));
        int limit = lim == null || lim <= 0 ? 50 : (int) Math.min(lim, 500);
        List<String> out = new ArrayList<>();
        synchronized (st) {
            Store.Chat c = st.chat(chatId);
            List<Store.Msg> all = c == null ? List.of() : c.history;
            if (since != null) {
                out.add(Json.write(obj("type", "read_complete", "messages", List.of(), "has_more", all.size() > limit,
                    "live", true)));
                for (Store.Msg x : all) {
                    Long seq = Json.num(Json.map(x.json.get("metadata")).get("sequence"));
                    if (seq != null && seq > since) out.add(Json.write(x.json));
                }
            } else {
                List<Store.Msg> sel = all.stream().filter(x -> before == null || x.id < before).toList();
                int from = Math.max(0, sel.size() - limit);
                List<Store.Msg> page = sel.subList(from, sel.size());
                Map<String, Object> assistants = new LinkedHashMap<>();
                for (Store.Msg x : page) {
                    Store.Assistant a = st.assistant(Json.str(x.json, "assistant_id"));
                    if (a != null) assistants.put(a.id, st.assistantInfo(a));
                }
                out.add(Json.write(obj("type", "read_complete", "messages", page.stream().map(x -> x.json).toList(),
                    "has_more", from > 0, "assistants", assistants.isEmpty() ? null : assistants,
                    "first_id", page.isEmpty() ? null : page.get(0).id, "live", false)));
            }
            if (c != null && before == null) st.markRead(c);
            if (running.containsKey(chatId)) out.add(Json.write(obj("type", "live_status", "status", "running")));
        }
        out.forEach(ws::send);
    }

    // ---------------------------------------------------------------- starting a run

    private void start(WebSocket ws, String chatId, String base, Map<String, Object> m, String mode) {
        Map<String, Object> meta = Json.map(m.get("metadata"));
        Store.Chat c;
        boolean created;
        Run run;
        Map<String, Object> createdEvent = null, updatedEvent;
        synchronized (st) {
            if (running.containsKey(chatId)) {
                sendError(ws, "busy: a run is already going on in this chat");
                return;
            }
            c = st.chat(chatId);
            Object content;
            if (mode.equals("run")) {
                List<Object> msgs = Json.list(m.get("messages"));
                if (msgs.isEmpty()) throw new IllegalArgumentException("a run needs \"messages\"");
                content = Json.map(msgs.get(msgs.size() - 1)).get("content");
            } else {
                Store.Msg last = c == null ? null : lastUserInput(c);
                if (last == null) throw new IllegalArgumentException("nothing to " + mode + " in this chat");
                content = Json.copy(Json.map(last.json.get("props")).get("content"));
            }
            if (content == null) content = "";
            created = c == null;
            String assistantId = Json.str(m, "assistant_id");
            if (created) {
                c = st.newChat(chatId, null, assistantId != null ? assistantId : Json.str(meta, "assistant_id"),
                    Json.str(meta, "column_id"), Json.str(meta, "workspace_id"));
            } else if (assistantId != null && st.assistant(assistantId) != null) {
                c.assistantId = assistantId;
            }
            if (Json.str(m, "model") != null) c.model = Json.str(m, "model");
            run = new Run(c, base, content, Json.str(m, "locale"));
            if (c.title.isEmpty()) c.title = run.title();
            c.running = true;
            c.runStatus = "running";
            c.progress = 0;
            c.runCount++;
            c.started = c.updated = Instant.now();
            c.completed = null;
            c.errorMessage = null;
            c.currentStep = "reading the message";
            st.lastActive = c.started;
            running.put(chatId, run);
            if (!mode.equals("retry")) {
                String id = mode.equals("run") && Json.str(meta, "user_msg_id") != null
                    ? Json.str(meta, "user_msg_id") : "user-" + System.currentTimeMillis();
                run.full("user_input", id, obj("content", Json.copy(content)), true, false);
            }
            if (created) createdEvent = st.taskCreatedEvent(c);
            updatedEvent = st.taskUpdatedEvent(c);
        }
        if (createdEvent != null) events.send("task.created", createdEvent);
        events.send("task.updated", updatedEvent);
        pool.submit(run);
    }

    private static Store.Msg lastUserInput(Store.Chat c) {
        for (int i = c.history.size() - 1; i >= 0; i--) {
            if ("user_input".equals(c.history.get(i).json.get("type"))) return c.history.get(i);
        }
        return null;
    }

    boolean awaitIdle(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (st) {
            while (!running.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                st.wait(left);
            }
        }
        return true;
    }

    void close() {
        running.values().forEach(r -> r.stopped = true);
        pool.shutdownNow();
        sockets.values().forEach(s -> s.forEach(ws -> ws.close(1001, "server stopping")));
    }

    private static final class Stopped extends RuntimeException {
        Stopped() {
            super("stopped", null, false, false);
        }
    }

    // ---------------------------------------------------------------- one run

    private final class Run implements Runnable {
        final Store.Chat c;
        final Store.Assistant a;
        final String base, text, locale, prefix, ctx = Store.newId("ctx-");
        final Object content;
        final Set<String> kinds = new LinkedHashSet<>();
        final Map<String, Map<String, Object>> stored = new HashMap<>();
        final long t0 = System.currentTimeMillis();
        final boolean slow;
        volatile boolean stopped;
        boolean loadingOpen;
        String reply = "";

        Run(Store.Chat c, String base, Object content, String locale) {
            this.c = c;
            this.a = st.assistantOrDefault(c.assistantId);
            this.base = base;
            this.content = content;
            this.locale = locale;
            this.prefix = "r" + (c.runCount + 1) + "-";
            this.text = textOf(content);
            String lower = text.toLowerCase(Locale.ROOT);
            boolean answer = ANSWER.matcher(text).find();
            Set<String> words = new LinkedHashSet<>(List.of(lower.split("[^\\p{L}\\p{N}_]+")));
            if (!answer) {
                for (String k : KINDS) if (words.contains(k) || words.contains(k + "s")) kinds.add(k);
                if (words.contains("all")) kinds.addAll(KINDS.subList(0, KINDS.size() - 1));
            }
            slow = words.contains("slow");
        }

        String title() {
            String t = text.strip().lines().findFirst().orElse("").replaceAll("<[^>]+>", " ").strip();
            if (t.isEmpty()) t = attachments().isEmpty() ? "New chat" : "Attachment: " + attachments().get(0).get("filename");
            return t.length() > 40 ? t.substring(0, 40) + "…" : t;
        }

        // ---- frames

        private Map<String, Object> frame(String type, String id) {
            Map<String, Object> f = obj("type", type, "message_id", id);
            if (!type.equals("user_input") && !type.equals("event") && a != null) {
                f.put("assistant_id", a.id);
                f.put("assistant_name", a.name);
                f.put("assistant_avatar", "/avatars/" + a.id + ".png");
            }
            return f;
        }

        /** Adds metadata {timestamp, sequence} (also to the stored copy) and sends to every socket on this chat. */
        private void emit(Map<String, Object> f, Map<String, Object> storedJson) {
            synchronized (st) {
                Map<String, Object> meta = obj("timestamp", System.currentTimeMillis(), "sequence", st.nextSeq(c),
                    "request_id", ctx);
                f.put("metadata", meta);
                if (storedJson != null) storedJson.put("metadata", Json.copy(meta));
                String s = Json.write(f);
                for (WebSocket ws : sockets.getOrDefault(c.id, Set.of())) ws.send(s);
            }
        }

        /** A whole message; kept in the history when store is set. */
        void full(String type, String id, Map<String, Object> props, boolean store, boolean prefixed) {
            String mid = prefixed ? prefix + id : id;
            Map<String, Object> f = frame(type, mid);
            f.put("props", props);
            synchronized (st) {
                Map<String, Object> json = null;
                if (store) {
                    json = stored.get(mid);
                    if (json == null) {
                        json = frame(type, mid);
                        stored.put(mid, json);
                        st.addMessage(c, json);
                    }
                    json.put("props", Json.copy(props));
                }
                emit(f, json);
            }
        }

        void full(String type, String id, Map<String, Object> props) {
            full(type, id, props, true, true);
        }

        /** A delta: "append" joins strings to the same keys, "set" replaces those keys. */
        void delta(String type, String id, String action, Map<String, Object> props) {
            String mid = prefix + id;
            Map<String, Object> f = frame(type, mid);
            f.put("delta", true);
            f.put("delta_action", action);
            f.put("props", props);
            synchronized (st) {
                Map<String, Object> json = stored.get(mid);
                if (json != null) {
                    Map<String, Object> p = Json.map(json.get("props"));
                    props.forEach((k, v) -> p.put(k, action.equals("append") && p.get(k) instanceof String
                        && v instanceof String ? p.get(k) + (String) v : Json.copy(v)));
                }
                emit(f, json);
            }
        }

        /** Streams text into props[key] a word at a time: a whole first piece, then appends. */
        void stream(String type, String id, String key, String body) {
            stream(type, id, key, body, obj());
        }

        /** The same, with other props sent along in the first, whole piece. */
        void stream(String type, String id, String key, String body, Map<String, Object> first) {
            String[] pieces = body.split("(?<=\\s)");
            first.put(key, pieces[0]);
            full(type, id, first);
            for (int i = 1; i < pieces.length; i++) {
                pause(1);
                delta(type, id, "append", obj(key, pieces[i]));
            }
        }

        void event(String name, Map<String, Object> data) {
            Map<String, Object> f = frame("event", prefix + name);
            f.put("props", obj("event", name, "data", data));
            emit(f, null);
        }

        void pause(int times) {
            long ms = delayMs * times * (slow ? 8 : 1);
            try {
                for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !stopped; ) {
                    Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
                }
            } catch (InterruptedException e) {
                stopped = true;
            }
            if (stopped) throw new Stopped();
        }

        void endLoading() {
            if (!loadingOpen) return;
            loadingOpen = false;
            delta("loading", "loading", "set", obj("done", true));
        }

        // ---- the run

        @Override
        public void run() {
            String end = "completed", err = null;
            try {
                event("stream_start", obj("chat_id", c.id, "context_id", ctx, "request_id", ctx,
                    "timestamp", String.valueOf(t0), "assistant", a == null ? null : st.assistantInfo(a)));
                full("loading", "loading", obj("message", "Working on your message…"), false, true);
                loadingOpen = true;
                pause(2);
                blocks();
                endLoading();
                reply = replyText();
                step("writing the reply");
                stream("text", "text", "content", reply);
                if (kinds.contains("question")) question();
                if (kinds.contains("error")) {
                    err = "You asked for an error: " + snippet(text, 8);
                    full("error", "error", obj("message", err, "code", "STUB_ERROR",
                        "details", obj("words", Media.words(text).length)));
                    end = "failed";
                }
            } catch (Stopped s) {
                end = "cancelled";
            } catch (RuntimeException e) {
                end = "failed";
                err = String.valueOf(e);
            }
            try {
                endLoading();
            } catch (RuntimeException ignored) {
                // the socket may be gone
            }
            finish(end, err);
        }

        private void step(String s) {
            synchronized (st) {
                c.currentStep = s;
            }
        }

        private void blocks() {
            int words = Media.words(text).length;
            if (kinds.contains("thinking")) {
                step("thinking");
                stream("thinking", "thinking", "content", "The message has " + words + " words and "
                    + text.length() + " characters" + (attachments().isEmpty() ? "" : " and " + attachments().size()
                    + " attachment(s)") + ". " + (a == null ? "The assistant" : a.name) + " will "
                    + ("mirror".equals(a == null ? null : a.style) ? "mirror" : "echo") + " it back.");
            }
            if (kinds.contains("tool")) {
                step("calling a tool");
                full("tool_call", "tool", obj("tool", "word_count", "name", "word_count",
                    "arguments", Json.write(obj("text", text)), "status", "running"));
                pause(3);
                delta("tool_call", "tool", "set", obj("status", "completed",
                    "result", Json.write(obj("words", words, "characters", text.length())),
                    "summary", words + " words, " + text.length() + " characters"));
            }
            if (kinds.contains("execute")) {
                step("running a command");
                String[] w = Media.words(text);
                full("execute", "execute", obj("name", "echo", "semantic_type", "shell", "status", "running",
                    "input", obj("command", "echo", "args", List.of(w))));
                pause(3);
                delta("execute", "execute", "set", obj("status", "completed", "output", obj("exit_code", 0,
                    "stdout", String.join(" ", w), "words", w.length), "summary", w.length + " words echoed"));
            }
            if (kinds.contains("todo")) todo();
            if (kinds.contains("plan")) {
                step("planning");
                stream("plan", "plan", "content", "1. Read the message: " + snippet(text, 6) + "\n2. "
                    + (a != null && "mirror".equals(a.style) ? "Mirror" : "Echo") + " its " + words
                    + " words\n3. Send the reply", obj("name", "Plan"));
            }
            if (kinds.contains("job")) {
                step("counting words");
                full("job", "job", obj("name", "Word count", "status", "running", "progress", 0,
                    "summary", "0 of " + words + " words counted"));
                for (int p = 25; p <= 100; p += 25) {
                    pause(2);
                    delta("job", "job", "set", obj("progress", p, "status", p == 100 ? "completed" : "running",
                        "summary", (words * p / 100) + " of " + words + " words counted"));
                }
            }
            if (kinds.contains("agent")) {
                step("asking a sub-agent");
                full("agent", "agent", obj("subagent_type", "reader", "name", "Reader", "status", "running",
                    "input", text));
                String child = "This message starts with " + snippet(text, 5) + " and has " + words + " words.";
                String[] parts = child.split("(?<=\\s)");
                StringBuilder sofar = new StringBuilder();
                for (int i = 0; i < parts.length; i++) {
                    sofar.append(parts[i]);
                    if (i % 3 != 2 && i != parts.length - 1) continue;
                    pause(1);
                    full("text", "agent-c1", obj("parent_message_id", prefix + "agent", "content", sofar.toString()));
                }
                delta("agent", "agent", "set", obj("status", "completed", "summary", "Read " + words + " words"));
            }
            if (kinds.contains("image")) {
                step("drawing");
                Store.Upload u = st.addUpload("words.png", "image/png", Media.wordBars(text));
                full("image", "image", obj("url", contentUrl(u.id), "alt", "One bar per word of " + snippet(text, 6)));
                pause(1);
            }
            if (kinds.contains("audio")) {
                byte[] wav = Media.wordTones(text);
                Store.Upload u = st.addUpload("words.wav", "audio/wav", wav);
                full("audio", "audio", obj("url", contentUrl(u.id), "format", "wav",
                    "duration", Media.wavSeconds(wav), "content", "One tone per word"));
                pause(1);
            }
            if (kinds.contains("video")) {
                Store.Upload v = st.addUpload("words.mp4", "video/mp4", Media.placeholderMp4(text));
                Store.Upload t = st.addUpload("words-thumb.png", "image/png", Media.wordBars(text));
                full("video", "video", obj("url", contentUrl(v.id), "format", "mp4", "duration", Math.max(1, words),
                    "thumbnail", contentUrl(t.id)));
                pause(1);
            }
        }

        private void todo() {
            step("working through the list");
            List<String> items = new ArrayList<>();
            for (String s : text.split("[.!?\\n]+")) if (!s.isBlank() && items.size() < 4) items.add(s.strip());
            if (items.isEmpty()) items.add("Answer the message");
            for (int done = -1; done < items.size(); done++) {
                List<Object> todos = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    todos.add(obj("id", String.valueOf(i + 1), "content", "Answer: " + snippet(items.get(i), 6),
                        "status", i <= done ? "completed" : i == done + 1 ? "in_progress" : "pending"));
                }
                if (done < 0) full("todo", "todo", obj("todos", todos));
                else delta("todo", "todo", "set", obj("todos", todos));
                pause(2);
            }
        }

        private void question() {
            full("question", "question", obj("questions", List.of(obj("question",
                "What should I do with " + snippet(text, 6) + " next?", "header", "Next step",
                "options", List.of(obj("label", "Repeat it", "description", "Send the same words again"),
                    obj("label", "Mirror it", "description", "Send the words in reverse order"),
                    obj("label", "Nothing")), "multiSelect", false))));
        }

        private String contentUrl(String id) {
            return base + "/v1/file/__yao.attachment/" + id + "/content";
        }

        List<Map<String, Object>> attachments() {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object p : Json.list(content)) {
                Map<String, Object> part = Json.map(p);
                Map<String, Object> inner = Json.map(part.get("image_url".equals(part.get("type")) ? "image_url" : "file"));
                String url = Json.str(inner, "url");
                if (url != null) out.add(obj("url", url, "filename", Json.str(inner, "filename"), "mime_type",
                    Json.str(inner, "mime_type"), "kind", part.get("type")));
            }
            return out;
        }

        String replyText() {
            StringBuilder b = new StringBuilder();
            Matcher m = ANSWER.matcher(text);
            boolean answered = false;
            while (m.find()) {
                if (!answered) b.append("You answered:\n");
                answered = true;
                b.append("- ").append(m.group(1)).append(": ").append(m.group(3)).append('\n');
            }
            if (!answered && !text.isBlank()) {
                b.append(a != null && "mirror".equals(a.style) ? "Mirrored: " + mirror(text) : "You said: " + text.strip());
                b.append('\n');
            } else if (!answered) {
                b.append("Your message has no text.\n");
            }
            for (Map<String, Object> att : attachments()) b.append(describe(att)).append('\n');
            if (c.model != null) b.append("\nModel: ").append(c.model).append('\n');
            if (c.workspaceId != null) {
                b.append("\nTranscript: workspace://").append(c.workspaceId).append("/chats/").append(c.id)
                    .append("/transcript.md\n");
            }
            if (kinds.isEmpty() && !answered) {
                b.append("\n(Name block kinds in a message to see them: thinking, tool, execute, todo, plan, job, "
                    + "agent, question, image, audio, video, error, or all; add slow to slow the stream.)");
            }
            return b.toString().strip();
        }

        private String describe(Map<String, Object> att) {
            String url = (String) att.get("url"), prefixRef = "__yao.attachment://";
            Store.Upload u = url.startsWith(prefixRef) ? st.upload(url.substring(prefixRef.length())) : null;
            String name = att.get("filename") != null ? (String) att.get("filename") : u != null ? u.filename : url;
            if (u == null) return "- " + name + ": not a file on this server (" + url + ")";
            double secs = Media.wavSeconds(u.bytes);
            String kind = "image_url".equals(att.get("kind")) ? "image" : secs >= 0 ? "voice message" : "file";
            return "- " + kind + " " + name + ": " + u.contentType + ", " + u.bytes.length + " bytes"
                + (secs >= 0 ? String.format(Locale.ROOT, ", %.1f s", secs) : "");
        }

        // ---- the end of a run

        private void finish(String end, String err) {
            long ms = System.currentTimeMillis() - t0;
            try {
                event("stream_end", obj("status", end.equals("failed") ? "error" : end, "duration_ms", ms,
                    "error", err, "context_id", ctx));
            } catch (RuntimeException ignored) {
                // nobody listening
            }
            Map<String, Object> taskEvent, mailEvent = null;
            synchronized (st) {
                String status = end.equals("completed") && kinds.contains("question") ? "waiting" : end;
                Instant now = Instant.now();
                c.running = false;
                c.runStatus = status;
                c.duration = (int) (ms / 1000);
                c.completed = c.updated = c.lastMessage = st.lastActive = now;
                c.currentStep = null;
                c.errorMessage = err;
                if (!end.equals("cancelled") && !end.equals("failed")) c.progress = 100;
                if (!reply.isEmpty()) c.summary = reply.lines().findFirst().orElse("");
                if (!end.equals("cancelled")) {
                    c.unread++;
                    String type = status.equals("failed") ? "failed" : status.equals("waiting") ? "input" : "completed";
                    String subject = switch (type) {
                        case "failed" -> "Failed: " + c.title;
                        case "input" -> "Waiting for your answer: " + c.title;
                        default -> "Done: " + c.title;
                    };
                    Store.Mail mail = st.addMail(c, type, subject, err != null ? err : c.summary);
                    mailEvent = obj("mail_id", mail.id, "task_id", c.id, "subject", subject,
                        "type", type);
                }
                transcript();
                taskEvent = st.taskUpdatedEvent(c);
                running.remove(c.id);
                st.notifyAll();
            }
            events.send("task.updated", taskEvent);
            if (mailEvent != null) events.send("mail.new", mailEvent);
        }

        private void transcript() {
            Store.Workspace w = st.workspaces.get(c.workspaceId);
            if (w == null) return;
            String dir = "chats/" + c.id + "/";
            Store.WsFile old = w.files.get(dir + "transcript.md");
            String md = (old == null ? "# " + c.title + "\n" : new String(old.bytes, StandardCharsets.UTF_8))
                + "\n## You\n\n" + (text.isBlank() ? "(no text)" : text.strip()) + "\n\n## "
                + (a == null ? "Assistant" : a.name) + "\n\n" + (reply.isEmpty() ? "(" + c.runStatus + ")" : reply) + "\n";
            st.putFile(w, dir + "transcript.md", md.getBytes(StandardCharsets.UTF_8));
            String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + esc(c.title)
                + "</title></head><body><pre>" + esc(md) + "</pre></body></html>";
            st.putFile(w, dir + "index.html", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- text helpers

    static String textOf(Object content) {
        if (content instanceof String) return (String) content;
        StringBuilder b = new StringBuilder();
        for (Object p : Json.list(content)) {
            Map<String, Object> part = Json.map(p);
            if ("text".equals(part.get("type")) && Json.str(part, "text") != null) {
                if (b.length() > 0) b.append('\n');
                b.append(Json.str(part, "text"));
            }
        }
        return b.toString();
    }

    static String snippet(String text, int words) {
        String[] w = Media.words(text);
        if (w.length == 0) return "“”";
        String s = String.join(" ", java.util.Arrays.copyOf(w, Math.min(words, w.length)));
        return "“" + s + (w.length > words ? "…" : "") + "”";
    }

    static String mirror(String text) {
        List<String> w = new ArrayList<>(List.of(Media.words(text)));
        java.util.Collections.reverse(w);
        return String.join(" ", w);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
