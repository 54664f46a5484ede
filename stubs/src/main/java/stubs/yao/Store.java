// A stand-in for the app's server, for tests and local runs: all its data, kept in memory.
package stubs.yao;

import static stubs.yao.Json.obj;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Assistants, chats (a chat is both a chat session and a board task, one chat_id), chat history, boards and
 * columns, inbox mails, workspaces and their files, sandboxes, uploaded files, LLM providers, cloud servers and
 * the published update. Every method locks the store; callers that need several steps at once lock it too.
 * The JSON views use the keys the app's hand-written adapters read, and never put a null in (Json drops them).
 */
final class Store {
    static final class Assistant {
        String id, name, nameZh, description, style;
        List<String> tags = new ArrayList<>();
        int sort;
        long created = System.currentTimeMillis();
    }

    static final class Chat {
        String id, title = "", assistantId, model, workspaceId, summary, boardId, columnId, priority, currentStep,
            errorMessage, computerId, computerMode, sandboxType, instruction, runStatus = "pending";
        List<String> tags = new ArrayList<>();
        int position, progress, runCount, unread, seq;
        Integer duration;
        boolean running, pinned, inboxPinned, bookmarked, archived;
        Instant created = Instant.now(), updated = created, lastMessage, started, completed, readAt;
        final List<Msg> history = new ArrayList<>();
    }

    /** One stored chat message: its paging id and its JSON as the chat socket sends it. */
    static final class Msg {
        final long id;
        final Map<String, Object> json;

        Msg(long id, Map<String, Object> json) {
            this.id = id;
            this.json = json;
        }
    }

    static final class Board {
        String id, name, icon, color;
        int position;
        Instant created = Instant.now();
        final List<Column> columns = new ArrayList<>();
    }

    static final class Column {
        String id, name, icon, color;
        int position;
        boolean collapsed;
    }

    static final class Mail {
        String id, chatId, type, title, body, priority = "medium";
        Instant created = Instant.now();
    }

    static final class Workspace {
        String id, name;
        Instant created = Instant.now(), updated = created;
        final TreeMap<String, WsFile> files = new TreeMap<>();
    }

    static final class WsFile {
        byte[] bytes;
        Instant mod = Instant.now();
    }

    static final class Upload {
        String id, filename, contentType;
        byte[] bytes;
        Instant created = Instant.now();
    }

    static final class Box {
        String id, name, status = "running", workspaceId;
        Instant created = Instant.now();
    }

    final String user;
    final Instant started = Instant.now();
    final List<Assistant> assistants = new ArrayList<>();
    final List<Map<String, Object>> providers = new ArrayList<>();
    final Map<String, Chat> chats = new LinkedHashMap<>();
    final List<Board> boards = new ArrayList<>();
    final List<Mail> mails = new ArrayList<>();
    final Map<String, Workspace> workspaces = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    final List<Box> boxes = new ArrayList<>();
    /** Extra cloud servers {name, slug, url, region, status, contact_email}; this server itself is always first. */
    final List<Map<String, Object>> cloudServers = new ArrayList<>();
    String updateVersion, updateNotes;
    byte[] updateApk;
    Instant updateDate;
    long nextMsgId = 1;
    volatile Instant lastActive = Instant.now();

    Store(String user) {
        this.user = user;
    }

    static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    static String iso(Instant t) {
        return t == null ? null : t.toString();
    }

    // ---------------------------------------------------------------- assistants and providers

    synchronized Assistant addAssistant(String id, String name, String nameZh, String description, String style,
                                        List<String> tags) {
        Assistant a = new Assistant();
        a.id = id != null ? id : newId("asst-");
        a.name = name;
        a.nameZh = nameZh != null ? nameZh : name;
        a.description = description;
        a.style = style;
        a.tags.addAll(tags);
        a.sort = assistants.size() + 1;
        assistants.add(a);
        return a;
    }

    synchronized Assistant assistant(String id) {
        for (Assistant a : assistants) if (a.id.equals(id)) return a;
        return null;
    }

    /** The given assistant when known, else the first one (the app's default assistant). */
    synchronized Assistant assistantOrDefault(String id) {
        Assistant a = id == null ? null : assistant(id);
        return a != null ? a : assistants.isEmpty() ? null : assistants.get(0);
    }

    static boolean zh(String locale) {
        return locale != null && locale.toLowerCase(Locale.ROOT).startsWith("zh");
    }

    Map<String, Object> assistantJson(Assistant a, String locale) {
        return obj("assistant_id", a.id, "type", "assistant", "name", zh(locale) ? a.nameZh : a.name,
            "avatar", "/avatars/" + a.id + ".png", "connector", providers.isEmpty() ? null : providers.get(0).get("value"),
            "path", "assistants/" + a.id, "built_in", true, "sort", a.sort, "description", a.description,
            "tags", a.tags, "modes", List.of("chat", "task"), "default_mode", "chat", "readonly", true,
            "public", true, "mentionable", true, "automated", false, "source", "stub",
            "created_at", a.created, "updated_at", a.created);
    }

    Map<String, Object> assistantInfo(Assistant a) {
        return obj("assistant_id", a.id, "name", a.name, "avatar", "/avatars/" + a.id + ".png");
    }

    // ---------------------------------------------------------------- chats (sessions and tasks)

    synchronized Chat chat(String id) {
        return id == null ? null : chats.get(id);
    }

    /** Makes a chat (and so a task) with this id; the column, when known, also gives its board. */
    synchronized Chat newChat(String id, String title, String assistantId, String columnId, String workspaceId) {
        Chat c = new Chat();
        c.id = id != null ? id : UUID.randomUUID().toString();
        c.title = title == null ? "" : title;
        Assistant a = assistantOrDefault(assistantId);
        c.assistantId = a == null ? assistantId : a.id;
        c.workspaceId = workspaceId != null && workspaces.containsKey(workspaceId) ? workspaceId : defaultWorkspaceId();
        Board b = boardOfColumn(columnId);
        if (b != null) place(c, b.id, columnId, null);
        chats.put(c.id, c);
        return c;
    }

    synchronized void place(Chat c, String boardId, String columnId, Integer position) {
        c.boardId = boardId;
        c.columnId = columnId;
        int max = -1;
        for (Chat o : chats.values()) {
            if (o != c && columnId != null && columnId.equals(o.columnId)) max = Math.max(max, o.position);
        }
        c.position = position != null ? position : max + 1;
        c.updated = Instant.now();
    }

    synchronized List<Chat> sortedChats() {
        return chats.values().stream().sorted(Comparator.comparing((Chat c) -> c.updated).reversed())
            .collect(Collectors.toList());
    }

    static boolean matches(String keywords, String... texts) {
        if (keywords == null || keywords.isBlank()) return true;
        String all = String.join(" ", java.util.Arrays.stream(texts).map(t -> t == null ? "" : t)
            .toArray(String[]::new)).toLowerCase(Locale.ROOT);
        for (String k : Media.words(keywords.toLowerCase(Locale.ROOT))) if (!all.contains(k)) return false;
        return true;
    }

    Map<String, Object> sessionJson(Chat c) {
        Assistant a = assistant(c.assistantId);
        return obj("chat_id", c.id, "title", c.title, "assistant_id", c.assistantId,
            "assistant_name", a == null ? null : a.name, "last_connector", c.model, "last_workspace", c.workspaceId,
            "status", c.archived ? "archived" : "active", "is_running", c.running, "unread_count", c.unread,
            "last_message_at", iso(c.lastMessage), "created_at", iso(c.created), "updated_at", iso(c.updated),
            "is_bookmarked", c.bookmarked, "is_pinned", c.inboxPinned, "is_read", c.unread == 0,
            "summary", c.summary);
    }

    Map<String, Object> taskJson(Chat c) {
        Assistant a = assistant(c.assistantId);
        Workspace w = workspaces.get(c.workspaceId);
        return obj("chat_id", c.id, "title", c.title, "column_id", c.columnId, "board_id", c.boardId,
            "position", c.position, "pinned", c.pinned, "priority", c.priority, "tags", c.tags,
            "run_status", c.runStatus, "progress", c.progress, "current_step", c.currentStep,
            "duration", c.duration, "started_at", iso(c.started), "completed_at", iso(c.completed),
            "error_message", c.errorMessage, "run_count", c.runCount, "assistant_id", c.assistantId,
            "assistant_name", a == null ? null : a.name, "last_workspace", c.workspaceId,
            "workspace_name", w == null ? null : w.name, "last_connector", c.model, "has_schedule", false,
            "computer_id", c.computerId, "computer_mode", c.computerMode, "sandbox_type", c.sandboxType,
            "instruction", c.instruction, "summary", c.summary, "created_at", iso(c.created),
            "updated_at", iso(c.updated));
    }

    /** The task.updated event data: the fields the app's handler reads (progress as text). */
    Map<String, Object> taskUpdatedEvent(Chat c) {
        return obj("chat_id", c.id, "title", c.title, "run_status", c.runStatus, "summary", c.summary,
            "instruction", c.instruction, "tags", c.tags, "priority", c.priority,
            "progress", String.valueOf(c.progress), "current_step", c.currentStep,
            "error_message", c.errorMessage, "duration", c.duration);
    }

    Map<String, Object> taskCreatedEvent(Chat c) {
        return obj("chat_id", c.id, "title", c.title, "column_id", c.columnId, "run_status", c.runStatus,
            "position", c.position);
    }

    /** Group keys by the day a chat was last updated: today, yesterday, week (last 7 days), earlier. */
    static String timeGroup(Instant t) {
        LocalDate d = t.atZone(ZoneId.systemDefault()).toLocalDate(), now = LocalDate.now();
        if (!d.isBefore(now)) return "today";
        if (d.equals(now.minusDays(1))) return "yesterday";
        return d.isAfter(now.minusDays(7)) ? "week" : "earlier";
    }

    static final Map<String, String> GROUP_LABELS =
        Map.of("today", "Today", "yesterday", "Yesterday", "week", "Previous 7 days", "earlier", "Earlier");

    // ---------------------------------------------------------------- history

    synchronized Msg addMessage(Chat c, Map<String, Object> json) {
        Msg m = new Msg(nextMsgId++, json);
        c.history.add(m);
        return m;
    }

    /** Next per-chat sequence number, put in each frame's metadata.sequence. */
    synchronized int nextSeq(Chat c) {
        return ++c.seq;
    }

    // ---------------------------------------------------------------- boards

    synchronized Board board(String id) {
        for (Board b : boards) if (b.id.equals(id)) return b;
        return null;
    }

    synchronized Board boardOfColumn(String columnId) {
        if (columnId == null) return null;
        for (Board b : boards) for (Column col : b.columns) if (col.id.equals(columnId)) return b;
        return null;
    }

    /** A new board gets three columns: To do, In progress, Done. */
    synchronized Board addBoard(String name, String icon, String color) {
        Board b = new Board();
        b.id = newId("board-");
        b.name = name;
        b.icon = icon;
        b.color = color;
        b.position = boards.size();
        for (String n : List.of("To do", "In progress", "Done")) addColumn(b, n, null, null);
        boards.add(b);
        return b;
    }

    synchronized Column addColumn(Board b, String name, String icon, String color) {
        Column col = new Column();
        col.id = newId("col-");
        col.name = name;
        col.icon = icon;
        col.color = color;
        col.position = b.columns.size();
        b.columns.add(col);
        return col;
    }

    synchronized Map<String, Object> boardJson(Board b, boolean withColumns) {
        long count = chats.values().stream().filter(c -> b.id.equals(c.boardId)).count();
        Map<String, Object> m = obj("board_id", b.id, "name", b.name, "icon", b.icon, "color", b.color,
            "position", b.position, "task_count", count, "created_at", iso(b.created));
        if (withColumns) m.put("columns", b.columns.stream().map(Store::columnJson).collect(Collectors.toList()));
        return m;
    }

    static Map<String, Object> columnJson(Column c) {
        return obj("column_id", c.id, "name", c.name, "icon", c.icon, "color", c.color, "position", c.position,
            "collapsed", c.collapsed);
    }

    // ---------------------------------------------------------------- inbox

    synchronized Mail addMail(Chat c, String type, String title, String body) {
        Mail m = new Mail();
        m.id = newId("mail-");
        m.chatId = c.id;
        m.type = type;
        m.title = title;
        m.body = body;
        m.priority = type.equals("failed") || type.equals("input") ? "high" : "medium";
        mails.add(m);
        return m;
    }

    /** The inbox shows one row per chat: its latest mail, with the chat's read, pin and bookmark state. */
    synchronized List<Mail> inboxRows() {
        Map<String, Mail> latest = new LinkedHashMap<>();
        for (Mail m : mails) latest.put(m.chatId, m);
        return latest.values().stream().filter(m -> chats.containsKey(m.chatId))
            .sorted(Comparator.comparing((Mail m) -> chats.get(m.chatId).inboxPinned).reversed()
                .thenComparing(Comparator.comparing((Mail m) -> m.created).reversed()))
            .collect(Collectors.toList());
    }

    synchronized boolean unread(Mail m) {
        Chat c = chats.get(m.chatId);
        return c.readAt == null || m.created.isAfter(c.readAt);
    }

    /** Categories: all (not archived), bookmarked, input, completed, failed (by mail type), archived. */
    synchronized boolean inCategory(Mail m, String filter) {
        Chat c = chats.get(m.chatId);
        if ("archived".equals(filter)) return c.archived;
        if (c.archived) return false;
        if (filter == null || filter.isEmpty() || filter.equals("all")) return true;
        if (filter.equals("bookmarked")) return c.bookmarked;
        return filter.equals(m.type);
    }

    synchronized Map<String, Object> mailJson(Mail m) {
        Chat c = chats.get(m.chatId);
        Assistant a = assistant(c.assistantId);
        Workspace w = workspaces.get(c.workspaceId);
        return obj("mail_id", m.id, "type", m.type, "priority", m.priority, "title", m.title, "body", m.body,
            "chat_id", c.id, "chat_title", c.title, "assistant_id", c.assistantId,
            "assistant_name", a == null ? null : a.name, "workspace_id", c.workspaceId,
            "workspace_name", w == null ? null : w.name, "run_status", c.runStatus, "source_type", "task",
            "source_id", c.id, "source_name", a == null ? null : a.name, "created_at", iso(m.created),
            "updated_at", iso(m.created), "bookmarked", c.bookmarked, "inbox_pinned", c.inboxPinned,
            "has_unread", unread(m), "inbox_read_at", iso(c.readAt));
    }

    synchronized void markRead(Chat c) {
        c.readAt = Instant.now();
        c.unread = 0;
    }

    // ---------------------------------------------------------------- workspaces

    synchronized Workspace addWorkspace(String name) {
        Workspace w = new Workspace();
        w.id = newId("ws-");
        w.name = name;
        workspaces.put(w.id, w);
        return w;
    }

    synchronized String defaultWorkspaceId() {
        return workspaces.isEmpty() ? null : workspaces.keySet().iterator().next();
    }

    synchronized void putFile(Workspace w, String path, byte[] bytes) {
        WsFile f = new WsFile();
        f.bytes = bytes;
        w.files.put(cleanPath(path), f);
        w.updated = f.mod;
    }

    static String cleanPath(String p) {
        String s = p == null ? "" : p.replace('\\', '/');
        while (s.startsWith("/")) s = s.substring(1);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Entries right under a folder; folders come from the paths of the files in them. Null when there is no such folder. */
    synchronized List<Map<String, Object>> listDir(Workspace w, String path) {
        String dir = cleanPath(path), prefix = dir.isEmpty() ? "" : dir + "/";
        Map<String, Map<String, Object>> out = new TreeMap<>();
        for (Map.Entry<String, WsFile> e : w.files.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            String rest = e.getKey().substring(prefix.length());
            int slash = rest.indexOf('/');
            String name = slash < 0 ? rest : rest.substring(0, slash);
            Map<String, Object> prev = out.get(name);
            String mod = iso(e.getValue().mod);
            if (slash < 0) {
                out.put(name, obj("name", name, "is_dir", false, "size", (long) e.getValue().bytes.length, "mod_time", mod));
            } else if (prev == null || mod.compareTo((String) prev.get("mod_time")) > 0) {
                out.put(name, obj("name", name, "is_dir", true, "size", 0L, "mod_time", mod));
            }
        }
        if (out.isEmpty() && !dir.isEmpty()) return null;
        return new ArrayList<>(out.values());
    }

    static String hostName() {
        String h = System.getenv("HOSTNAME");
        return h == null || h.isBlank() ? "localhost" : h;
    }

    synchronized Map<String, Object> workspaceJson(Workspace w) {
        return obj("id", w.id, "name", w.name, "owner", user, "node", "local", "node_name", hostName(),
            "node_os", System.getProperty("os.name").toLowerCase(Locale.ROOT), "node_arch", System.getProperty("os.arch"),
            "node_kind", "local", "node_online", true, "node_capabilities", Map.of("files", true, "preview", true),
            "labels", Map.of("files", String.valueOf(w.files.size())), "created_at", iso(w.created),
            "updated_at", iso(w.updated));
    }

    // ---------------------------------------------------------------- uploaded and generated files

    synchronized Upload addUpload(String filename, String contentType, byte[] bytes) {
        Upload u = new Upload();
        u.id = UUID.randomUUID().toString().replace("-", "");
        u.filename = filename;
        u.contentType = contentType;
        u.bytes = bytes;
        uploads.put(u.id, u);
        return u;
    }

    synchronized Upload upload(String id) {
        return uploads.get(id);
    }

    static Map<String, Object> uploadJson(Upload u) {
        return obj("file_id", u.id, "filename", u.filename, "content_type", u.contentType,
            "bytes", (long) u.bytes.length, "created_at", iso(u.created), "wrapper", "__yao.attachment://" + u.id);
    }

    // ---------------------------------------------------------------- sandboxes

    static long totalMemory() {
        try {
            return ((com.sun.management.OperatingSystemMXBean)
                java.lang.management.ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
        } catch (RuntimeException | LinkageError e) {
            return Runtime.getRuntime().maxMemory();
        }
    }

    synchronized Box addBox(String name, String workspaceId) {
        Box b = new Box();
        b.id = newId("box-");
        b.name = name;
        b.workspaceId = workspaceId;
        boxes.add(b);
        return b;
    }

    /** Sandboxes run on this machine, so their system info is this machine's; process_count counts running chats. */
    synchronized Map<String, Object> boxJson(Box b) {
        long runningChats = chats.values().stream().filter(c -> c.running).count();
        Runtime rt = Runtime.getRuntime();
        return obj("kind", "box", "id", b.id, "display_name", b.name, "container_id", b.id, "node_id", "local",
            "owner", user, "status", b.status, "policy", "session", "labels", Map.of("node", "local"),
            "image", "host", "mode", "local", "addr", "127.0.0.1", "created_at", iso(b.created),
            "last_active", iso(lastActive), "process_count", runningChats, "vnc", false,
            "workspace_id", b.workspaceId,
            "system", obj("os", System.getProperty("os.name").toLowerCase(Locale.ROOT),
                "arch", System.getProperty("os.arch"), "hostname", hostName(), "num_cpu", rt.availableProcessors(),
                "total_mem", totalMemory(), "shell", System.getenv().getOrDefault("SHELL", "/bin/sh"),
                "temp_dir", System.getProperty("java.io.tmpdir")));
    }
}
