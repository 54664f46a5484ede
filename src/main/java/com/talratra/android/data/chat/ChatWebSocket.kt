/*
 * Keeps one WebSocket per chat task open to the API server and turns each incoming JSON frame into
 * a WsEvent on an unbounded channel, exposed as the events Flow, while connectionState reports the
 * socket's lifecycle. connect builds the socket and its listener, and the listener's callbacks
 * feed handleMessage, which routes frames through handleEvent, handleReadComplete and the parse
 * helpers. Closes with a code other than 1000 and failures go through onDisconnected to
 * scheduleReconnect, which waits with exponential backoff and calls connect again in resume mode.
 * connectionEpoch, captured by each listener, makes callbacks from replaced or closed sockets do
 * nothing. The send methods write through sendJson only while a socket exists, so they need
 * connect to have run first.
 */
package com.talratra.android.data.chat

import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.talratra.android.core.network.ApiClient
import com.talratra.android.data.local.SettingsStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

@Singleton
class ChatWebSocket @Inject constructor(
    private val apiClient: ApiClient,
    private val settingsStore: SettingsStore
) {
    companion object {
        private const val TAG = "YAO_WS"
    }

    /**
     * addLast puts the Kotlin reflection adapter behind Moshi's built-in adapters. The same
     * instance parses frames as generic maps, decodes ChatMessage and serialises outgoing maps.
     */
    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * This is only ever the socket from the most recent connect. sendJson and stop do nothing
     * while it is null.
     */
    private var webSocket: WebSocket? = null

    // Bumped on every connect/disconnect so callbacks from stale sockets are ignored.
    internal var connectionEpoch: Long = 0L

    /**
     * With unlimited capacity, trySend never fails for lack of space. Because of receiveAsFlow,
     * each event goes to only one collector, even if several are collecting.
     */
    private val eventChannel = Channel<WsEvent>(Channel.UNLIMITED)
    val events: Flow<WsEvent> = eventChannel.receiveAsFlow()

    /**
     * connect overwrites this from a background coroutine, so a message sent right after connect
     * may still carry the earlier value.
     */
    internal var currentLocale: String = "zh-CN"

    /**
     * States used here: CONNECTING in connect, CONNECTED in onOpen, DISCONNECTED on close or
     * failure, RECONNECTING while waiting to retry, and IDLE after disconnect.
     */
    internal val _connectionState = MutableStateFlow(ConnectionState.IDLE)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private var reconnectJob: Job? = null
    /**
     * This is reset to 0 only in onOpen, so the count carries over across repeated failed
     * connects.
     */
    internal var reconnectAttempt = 0
    /**
     * This caps the backoff. At attempt 5 the raw delay would be 1000 shl 5 = 32000 ms, so it
     * becomes 30000 ms.
     */
    private val maxReconnectDelay = 30_000L
    private val maxReconnectAttempts = 10
    private var currentChatId: String? = null
    private var reconnectScope: CoroutineScope? = null

    /**
     * Highest metadata.sequence seen so far. A resumed connect keeps it, so its first read can ask
     * only for newer messages.
     */
    internal var lastReceivedSequence = 0L
    internal var resumeRead = false

    /**
     * The old reconnect job, scope and socket are torn down before the epoch bump. Callbacks from
     * the old socket, including its close, are then ignored.
     */
    @Synchronized
    fun connect(chatId: String, resume: Boolean = false) {
        Log.d(TAG, "connect() chatId=$chatId resume=$resume")

        reconnectJob?.cancel()
        reconnectScope?.cancel()
        webSocket?.close(1000, "Replaced by new connection")
        webSocket = null

        // The listener below captures this value and compares it on every callback. Any later
        // connect or disconnect therefore silences it.
        connectionEpoch++
        val epoch = connectionEpoch

        resumeRead = resume
        // A fresh connect forgets the sequence, so its first read is sent without since.
        if (!resume) lastReceivedSequence = 0

        currentChatId = chatId
        // Each connection gets a new SupervisorJob scope, because the previous one was cancelled
        // above and cannot launch work.
        reconnectScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        _connectionState.value = ConnectionState.CONNECTING

        CoroutineScope(Dispatchers.IO).launch {
            val pref = settingsStore.locale.first()
            currentLocale = settingsStore.resolveLocale(pref)
        }

        val base = apiClient.serverUrl.trimEnd('/')
        val scheme = if (base.startsWith("https")) "wss" else "ws"
        val host = base.removePrefix("https://").removePrefix("http://")
        val url = "$scheme://$host${apiClient.openApiBase}/agent/tasks/$chatId/ws"
        Log.d(TAG, "WebSocket URL: $url")

        val request = Request.Builder().url(url).build()

        // The callbacks run on OkHttp's threads, not under this object's lock, so each one checks
        // the epoch first.
        webSocket = apiClient.okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                if (epoch != connectionEpoch) return
                Log.d(TAG, "onOpen() connected, sending read")
                _connectionState.value = ConnectionState.CONNECTED
                reconnectAttempt = 0
                eventChannel.trySend(WsEvent.Connected)
                // since is null unless this is a resume with a known sequence, and sendJson then
                // leaves the key out.
                val since = if (resumeRead && lastReceivedSequence > 0) lastReceivedSequence else null
                sendJson(mapOf(
                    "type" to "read",
                    "locale" to currentLocale,
                    "since" to since
                ))
            }

            override fun onMessage(ws: WebSocket, text: String) {
                if (epoch != connectionEpoch) return
                Log.v(TAG, "onMessage(len=${text.length}): ${text.take(200)}")
                handleMessage(text)
            }

            // The close is answered with 1000, and the peer's code is passed on. A normal 1000
            // closure does not reconnect.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                if (epoch != connectionEpoch) return
                ws.close(1000, null)
                onDisconnected(code)
            }

            // onDisconnected gets its default code 0 here, so every failure schedules a reconnect.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (epoch != connectionEpoch) return
                Log.e(TAG, "onFailure: ${t.message} code=${response?.code}", t)
                _connectionState.value = ConnectionState.DISCONNECTED
                onDisconnected()
            }
        })
    }

    /**
     * Each frame is first read as a generic map to catch top-level control frames. Anything else,
     * including text that fails as a map, is then decoded as a ChatMessage.
     */
    internal fun handleMessage(text: String) {
        val raw = try {
            @Suppress("UNCHECKED_CAST")
            moshi.adapter(Map::class.java).fromJson(text) as? Map<String, Any?>
        } catch (_: Exception) { null }
        if (raw != null) {
            // A missing or non-string type becomes "", which matches no branch and falls through
            // to ChatMessage decoding.
            when (raw["type"] as? String ?: "") {
                "read_complete" -> {
                    handleReadComplete(raw)
                    return
                }
                "live_status" -> {
                    val status = (raw["status"] as? String) ?: "idle"
                    Log.d(TAG, "live_status(top): $status")
                    eventChannel.trySend(WsEvent.LiveStatus(status))
                    return
                }
                "error" -> {
                    val data = raw["data"] as? Map<String, Any?>
                    val errMsg = (data?.get("message") as? String) ?: "Unknown error"
                    Log.e(TAG, "error(top): $errMsg")
                    eventChannel.trySend(WsEvent.Error(errMsg))
                    return
                }
                "done" -> return
            }
        }

        try {
            val msg = moshi.adapter(ChatMessage::class.java).fromJson(text) ?: return

            // maxOf keeps the sequence from going backwards when frames arrive out of order.
            msg.metadata?.sequence?.let { seq ->
                lastReceivedSequence = maxOf(lastReceivedSequence, seq.toLong())
            }

            // Frames of type "event" are dispatched on props.event. Every other ChatMessage is
            // emitted as is.
            if (msg.type == "event") {
                handleEvent(msg)
            } else {
                eventChannel.trySend(WsEvent.Message(msg))
            }
        } catch (e: Exception) {
            Log.w(TAG, "Parse fail: ${e.message}")
        }
    }

    /**
     * Event names other than the four handled here are ignored.
     */
    private fun handleEvent(msg: ChatMessage) {
        val event = msg.props?.get("event") as? String
        Log.v(TAG, "handleEvent: $event")
        when (event) {
            "stream_start" -> {
                val data = msg.props?.get("data") as? Map<String, Any?>
                val assistantMap = data?.get("assistant") as? Map<String, Any?>
                eventChannel.trySend(WsEvent.StreamStart(StreamStartData(
                    chatId = data?.get("chat_id") as? String,
                    contextId = data?.get("context_id") as? String,
                    requestId = data?.get("request_id") as? String,
                    timestamp = data?.get("timestamp") as? String,
                    assistant = parseAssistantInfo(assistantMap)
                )))
            }
            "stream_end" -> {
                val data = msg.props?.get("data") as? Map<String, Any?>
                eventChannel.trySend(WsEvent.StreamEnd(StreamEndData(
                    status = data?.get("status") as? String,
                    durationMs = (data?.get("duration_ms") as? Number)?.toLong(),
                    error = data?.get("error") as? String
                )))
            }
            "read_complete" -> {
                Log.d(TAG, "read_complete(evt)")
                // In this event form, the read fields sit directly in props, not under a data key.
                val evtData = msg.props
                val rawMsgs = evtData?.get("messages") as? List<Map<String, Any?>>
                val hasMore = evtData?.get("has_more") as? Boolean ?: false
                val assistants = parseAssistants(evtData?.get("assistants"))
                val firstId = (evtData?.get("first_id") as? Number)?.toLong()
                // A reply without a "messages" key comes from the daemon and is always live.
                val isDaemonPath = evtData != null && !evtData.containsKey("messages")
                val live = isDaemonPath || (evtData?.get("live") as? Boolean ?: false)
                val messages = parseMessages(rawMsgs)
                eventChannel.trySend(WsEvent.ReadComplete(messages, hasMore, assistants, firstId, live))
            }
            "live_status" -> {
                val status = (msg.props?.get("status") as? String) ?: "idle"
                Log.d(TAG, "live_status(evt): $status")
                eventChannel.trySend(WsEvent.LiveStatus(status))
            }
        }
    }

    /**
     * Top-level counterpart of the read_complete event branch. It applies the same defaults:
     * has_more false, live false, no messages.
     */
    private fun handleReadComplete(raw: Map<String, Any?>) {
        val rawMsgs = raw["messages"] as? List<Map<String, Any?>>
        val hasMore = raw["has_more"] as? Boolean ?: false
        val assistants = parseAssistants(raw["assistants"])
        val firstId = (raw["first_id"] as? Number)?.toLong()
        // A reply without a "messages" key comes from the daemon and is always live.
        val isDaemonPath = !raw.containsKey("messages")
        val live = isDaemonPath || (raw["live"] as? Boolean ?: false)
        val messages = parseMessages(rawMsgs)
        Log.d(TAG, "readComplete: ${messages.size} msgs, hasMore=$hasMore, firstId=$firstId, live=$live")
        eventChannel.trySend(WsEvent.ReadComplete(messages, hasMore, assistants, firstId, live))
    }

    /**
     * Returns null when the input is not a map or when no entry has a map value. Entries whose
     * value is not a map are skipped.
     */
    private fun parseAssistants(raw: Any?): Map<String, AssistantInfo>? {
        val rawMap = raw as? Map<*, *> ?: return null
        return rawMap.entries.mapNotNull { (k, v) ->
            @Suppress("UNCHECKED_CAST")
            val assistantMap = v as? Map<String, Any?> ?: return@mapNotNull null
            k as String to AssistantInfo(
                assistantId = assistantMap["assistant_id"] as? String,
                name = assistantMap["name"] as? String,
                avatar = assistantMap["avatar"] as? String
            )
        }.toMap().takeIf { it.isNotEmpty() }
    }

    private fun parseAssistantInfo(raw: Map<String, Any?>?): AssistantInfo? {
        if (raw == null) return null
        return AssistantInfo(
            assistantId = raw["assistant_id"] as? String,
            name = raw["name"] as? String,
            avatar = raw["avatar"] as? String
        )
    }

    /**
     * A null list gives an empty list. Messages that fail to convert are dropped without logging.
     */
    private fun parseMessages(rawMsgs: List<Map<String, Any?>>?): List<ChatMessage> {
        if (rawMsgs == null) return emptyList()
        val adapter = moshi.adapter(ChatMessage::class.java)
        return rawMsgs.mapNotNull { m ->
            try { adapter.fromJsonValue(m) } catch (_: Exception) { null }
        }
    }

    /**
     * Code 0 means a failure path, so only an explicit 1000 close avoids a reconnect.
     */
    internal fun onDisconnected(code: Int = 0) {
        _connectionState.value = ConnectionState.DISCONNECTED
        eventChannel.trySend(WsEvent.Disconnected)
        if (code != 1000) scheduleReconnect()
    }

    /**
     * The counter is incremented before waiting, so successive waits are 1 s, 2 s, 4 s, 8 s, 16 s,
     * then 30 s. Once reconnectAttempt reaches 10 without an onOpen, the loop never runs and the
     * state stays DISCONNECTED.
     */
    private fun scheduleReconnect() {
        reconnectJob?.cancel()
        // Nothing is launched when connect has never run. After disconnect the scope is cancelled,
        // so the job is created already cancelled.
        reconnectJob = reconnectScope?.launch {
            while (reconnectAttempt < maxReconnectAttempts) {
                val delayMs = minOf(1000L * (1 shl reconnectAttempt), maxReconnectDelay)
                reconnectAttempt++
                _connectionState.value = ConnectionState.RECONNECTING
                eventChannel.trySend(WsEvent.Reconnecting)
                delay(delayMs)
                val cid = currentChatId ?: return@launch
                // Taking the lock orders this against connect and disconnect. The isActive check
                // then stops the retry if disconnect cancelled the scope during the delay.
                synchronized(this@ChatWebSocket) {
                    if (!isActive) return@launch
                    if (_connectionState.value != ConnectionState.CONNECTED) {
                        connect(cid, resume = true)
                    }
                }
                // connect cancels reconnectScope, which owns this coroutine, so after a connect
                // call this suspension ends the loop. Any further retry comes from the new
                // socket's failure callback, with the attempt count carried over.
                delay(500L)
                if (_connectionState.value == ConnectionState.CONNECTED) return@launch
            }
        }
    }

    /**
     * Null values are removed, so optional fields are left out rather than sent as JSON null.
     */
    internal fun sendJson(fields: Map<String, Any?>) {
        val filtered = fields.filterValues { it != null }
        val adapter = moshi.adapter(Map::class.java)
        val json = adapter.toJson(filtered)
        Log.d(TAG, "send: $json")
        webSocket?.send(json)
    }

    /**
     * before and limit page older history, and each is omitted when null.
     */
    fun sendRead(before: Long? = null, limit: Int? = null) {
        sendJson(mapOf("type" to "read", "locale" to currentLocale, "before" to before, "limit" to limit))
    }

    fun sendRun(
        userContent: Any,
        assistantId: String?,
        isFirstRun: Boolean,
        userMsgId: String = "user-${System.currentTimeMillis()}",
        model: String? = null,
        columnId: String? = null,
        workspaceId: String? = null
    ) {
        // meta is placed in body by reference, so the first-run keys added below still reach the
        // sent metadata.
        val meta = mutableMapOf<String, Any?>("user_msg_id" to userMsgId)
        val body = mutableMapOf<String, Any?>(
            "type" to "run",
            "messages" to listOf(mapOf("role" to "user", "content" to userContent)),
            "locale" to currentLocale,
            "metadata" to meta
        )
        // assistant_id goes in the body on every run with a non-blank id. The metadata copy and
        // the column and workspace ids are only sent on the first run.
        if (!assistantId.isNullOrBlank()) body["assistant_id"] = assistantId
        if (isFirstRun) {
            if (!assistantId.isNullOrBlank()) meta["assistant_id"] = assistantId
            if (!columnId.isNullOrBlank()) meta["column_id"] = columnId
            if (!workspaceId.isNullOrBlank()) meta["workspace_id"] = workspaceId
        }
        if (!model.isNullOrBlank()) body["model"] = model
        sendJson(body)
    }

    /**
     * Only retry carries the locale; every other type is sent as a bare type field.
     */
    fun send(type: String) {
        when (type) {
            "retry" -> sendJson(mapOf("type" to "retry", "locale" to currentLocale))
            else -> sendJson(mapOf("type" to type))
        }
    }

    /**
     * Returns null when no socket exists, and otherwise the result of OkHttp's send.
     */
    fun stop(): Boolean? = webSocket?.send("{\"type\":\"stop\"}")

    @Synchronized
    fun disconnect() {
        // Bumping the epoch before closing makes the close callbacks do nothing, so no reconnect
        // follows. currentChatId and lastReceivedSequence are kept.
        connectionEpoch++
        reconnectJob?.cancel()
        reconnectScope?.cancel()
        _connectionState.value = ConnectionState.IDLE
        webSocket?.close(1000, "Client disconnect")
        webSocket = null
    }
}
