/*
 * Keeps one WebSocket open to the server's events endpoint and turns its JSON messages into a flow
 * of raw messages and typed callbacks. connect builds the ws or wss URL and a listener. Text
 * messages go to handleMessage, which answers server pings and passes every other message both to
 * the events channel and to dispatchToSubscriptions, which maps it with mapToAppEvent for each
 * matching subscription. Socket failures, abnormal closes and a heartbeat that sees no ping for
 * too long all lead to onDisconnected, which schedules a reconnect with growing delays. The
 * current socket, scope, attempt counter and last ping time are shared between OkHttp callback
 * threads and IO coroutines. disconnect stops everything and clears subscriptions, so callers must
 * call on again after a later connect.
 */
package com.talratra.android.data.event

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.talratra.android.core.network.ApiClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Global event WebSocket client connecting to the open API "/events" endpoint.
 *
 * - Type-safe event classification via sealed [AppEvent] subclasses
 * - Wildcard subscription patterns: on("task.*", callback)
 * - Auto-reconnect with exponential backoff
 */
@Singleton
class GlobalEventWebSocket
    @Inject
    constructor(
        private val apiClient: ApiClient,
    ) {
        // Used by handleMessage both for the typed WsEventMessage parse and for the plain Map
        // fallback.
        private val moshi =
            Moshi
                .Builder()
                .addLast(KotlinJsonAdapterFactory())
                .build()

        // The socket this client currently owns; listener callbacks compare against it so sockets
        // replaced by a later connect or disconnect are ignored.
        private var webSocket: WebSocket? = null
        // Recreated on each connect; heartbeat and reconnect coroutines run in it, so cancelling
        // it stops both.
        private var scope: CoroutineScope? = null

        // trySend never suspends the OkHttp thread; once the buffer is full, further messages are
        // not queued here but still reach subscriptions.
        private val eventChannel = Channel<WsEventMessage>(Channel.BUFFERED)
        // receiveAsFlow reads one shared channel, so with several collectors each message goes to
        // only one of them.
        val events = eventChannel.receiveAsFlow()

        private val _connectionState = MutableStateFlow<EventConnectionState>(EventConnectionState.Disconnected)
        val connectionState = _connectionState.asStateFlow()

        // Subscription registry
        private val subscriptions = ConcurrentHashMap<String, EventSubscription>()
        // Yields ids "sub_0", "sub_1" and so on; it is never reset, so ids are not reused even
        // after disconnect clears the map.
        private var nextSubId = 0

        // Heartbeat & reconnect
        private var heartbeatJob: Job? = null
        private var reconnectJob: Job? = null
        // Written from the OkHttp callback thread and read by the heartbeat coroutine.
        private var lastPingTime = 0L
        // The check runs every 15 s but trips only after more than 60 s without a ping.
        private val HEARTBEAT_INTERVAL_MS = 15_000L
        private val HEARTBEAT_TIMEOUT_MS = 60_000L

        // Exponent for the backoff delay; reset to 0 in onOpen.
        private var reconnectAttempt = 0
        private val maxReconnectDelay = 30_000L
        private val maxReconnectAttempts = 10
        private var baseUrl: String = ""

        // May be called while connected: the old scope and socket are torn down first, so only one
        // socket and one set of jobs are live.
        fun connect(baseUrl: String) {
            this.baseUrl = baseUrl
            _connectionState.value = EventConnectionState.Connecting
            // When connect runs from the reconnect job, this cancels that job's own scope, but
            // connect never suspends, so it still finishes and builds a new scope.
            scope?.cancel()
            webSocket?.close(1000, "Reconnect")
            scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            val base = baseUrl.trimEnd('/')
            val protocol = if (base.startsWith("https")) "wss" else "ws"
            val cleanBase = base.removePrefix("https://").removePrefix("http://")
            val wsUrl = "$protocol://$cleanBase${apiClient.openApiBase}/events"

            val request = Request.Builder().url(wsUrl).build()
            // OkHttp's own pings are disabled; liveness is tracked via server "ping" messages
            val client =
                apiClient.okHttpClient.newBuilder()
                    .pingInterval(0, TimeUnit.MILLISECONDS)
                    .build()
            webSocket =
                client.newWebSocket(
                    request,
                    object : WebSocketListener() {
                        override fun onOpen(
                            ws: WebSocket,
                            response: Response,
                        ) {
                            // Clearing the counter makes the next outage start again at a 1 s
                            // delay.
                            _connectionState.value = EventConnectionState.Connected
                            reconnectAttempt = 0
                            startHeartbeat()
                        }

                        override fun onMessage(
                            ws: WebSocket,
                            text: String,
                        ) {
                            // Runs on OkHttp's callback thread, so subscription callbacks run
                            // there too.
                            handleMessage(text, ws)
                        }

                        override fun onFailure(
                            ws: WebSocket,
                            t: Throwable,
                            response: Response?,
                        ) {
                            // A replaced or cleared socket can neither change state nor schedule a
                            // reconnect for the current one.
                            if (ws !== webSocket) return
                            // Error is set first and then replaced by Disconnected in
                            // onDisconnected, so StateFlow collectors may not observe it.
                            _connectionState.value =
                                EventConnectionState.Error(
                                    t.message ?: "Event WS error",
                                )
                            onDisconnected()
                        }

                        override fun onClosing(
                            ws: WebSocket,
                            code: Int,
                            reason: String,
                        ) {
                            if (ws !== webSocket) return
                            ws.close(1000, null)
                            // A normal close (1000) from the server is final; any other code takes
                            // the reconnect path.
                            if (code != 1000) {
                                onDisconnected()
                            } else {
                                _connectionState.value = EventConnectionState.Disconnected
                                stopHeartbeat()
                            }
                        }
                    },
                )
        }

        private fun handleMessage(
            text: String,
            ws: WebSocket,
        ) {
            try {
                // Unknown JSON shapes throw and fall to the catch block; a JSON null literal
                // yields null and the message is skipped.
                val adapter = moshi.adapter(WsEventMessage::class.java)
                val msg = adapter.fromJson(text) ?: return
                when (msg.type) {
                    "ping" -> {
                        lastPingTime = System.currentTimeMillis()
                        ws.send("""{"type":"pong"}""")
                    }
                    else -> {
                        eventChannel.trySend(msg)
                        dispatchToSubscriptions(msg)
                    }
                }
            } catch (_: Exception) {
                // Fallback: still answer pings whose payload doesn't fit WsEventMessage
                try {
                    val mapAdapter = moshi.adapter(Map::class.java)
                    val map = mapAdapter.fromJson(text) ?: return
                    if (map["type"] == "ping") {
                        lastPingTime = System.currentTimeMillis()
                        ws.send("""{"type":"pong"}""")
                    }
                } catch (_: Exception) {
                }
            }
        }

        // ── Pattern subscriptions ──

        fun on(
            eventPattern: String,
            callback: (AppEvent) -> Unit,
        ): String {
            // Returns the id needed for off; matching against the pattern happens in
            // EventSubscription.matches as messages arrive.
            val id = "sub_${nextSubId++}"
            subscriptions[id] = EventSubscription(eventPattern, callback)
            return id
        }

        fun off(subscriptionId: String) {
            subscriptions.remove(subscriptionId)
        }

        // Messages lacking a type or a data map never reach subscriptions, although they were
        // already sent to the events flow.
        private fun dispatchToSubscriptions(message: WsEventMessage) {
            if (message.type.isEmpty()) return
            val item = message.data ?: return
            // Linear scan over all subscriptions
            for (sub in subscriptions.values) {
                // mapToAppEvent runs once per matching subscription, so each callback gets its own
                // AppEvent; a null mapping skips the callback.
                if (sub.matches(message.type)) {
                    val appEvent = mapToAppEvent(message.type, item)
                    if (appEvent != null) {
                        sub.callback(appEvent)
                    }
                }
            }
        }

        // Returns null for unknown types and for board events lacking a string board_id; mail
        // events have no required field, and a missing column_id becomes "". Moshi decodes JSON
        // numbers in maps as Double, hence the Number casts: a position of 3.0 becomes 3 and 2.7
        // becomes 2.
        private fun mapToAppEvent(
            type: String,
            data: Map<String, Any?>,
        ): AppEvent? {
            // Task events need a string "chat_id" in their data. Without one, the event is not
            // delivered to any subscription.
            val chatId = data["chat_id"] as? String
            return when (type) {
                "task.created" -> AppEvent.TaskCreated(
                    chatId = chatId ?: return null,
                    title = data["title"] as? String,
                    runStatus = data["run_status"] as? String,
                    columnId = data["column_id"] as? String,
                    position = (data["position"] as? Number)?.toInt(),
                )
                "task.updated" -> AppEvent.TaskUpdated(
                    chatId = chatId ?: return null,
                    title = data["title"] as? String,
                    runStatus = data["run_status"] as? String,
                    summary = data["summary"] as? String,
                    instruction = data["instruction"] as? String,
                    outputs = data["outputs"],
                    tags = data["tags"],
                    priority = data["priority"] as? String,
                    progress = data["progress"] as? String,
                    currentStep = data["current_step"] as? String,
                    errorMessage = data["error_message"] as? String,
                    duration = (data["duration"] as? Number)?.toLong(),
                )
                "task.moved" -> AppEvent.TaskMoved(
                    chatId = chatId ?: return null,
                    columnId = data["column_id"] as? String,
                    position = (data["position"] as? Number)?.toInt(),
                )
                "task.archived" -> AppEvent.TaskArchived(chatId = chatId ?: return null)
                "task.unarchived" -> AppEvent.TaskUnarchived(chatId = chatId ?: return null)
                "task.deleted" -> AppEvent.TaskDeleted(chatId = chatId ?: return null)
                "mail.new" -> AppEvent.MailNew(
                    mailId = data["mail_id"] as? String,
                    taskId = data["task_id"] as? String,
                    subject = data["subject"] as? String,
                    type = data["type"] as? String,
                )
                "mail.updated" -> AppEvent.MailUpdated(
                    mailId = data["mail_id"] as? String,
                    subject = data["subject"] as? String,
                    readStatus = data["read_status"] as? String,
                )
                "board.created" -> AppEvent.BoardCreated(
                    boardId = data["board_id"] as? String ?: return null,
                    title = data["title"] as? String,
                )
                "board.updated" -> AppEvent.BoardUpdated(
                    boardId = data["board_id"] as? String ?: return null,
                    title = data["title"] as? String,
                )
                "board.deleted" -> AppEvent.BoardDeleted(
                    boardId = data["board_id"] as? String ?: return null,
                )
                "board.column_added" -> AppEvent.BoardColumnAdded(
                    boardId = data["board_id"] as? String ?: return null,
                    columnId = data["column_id"] as? String ?: "",
                    title = data["title"] as? String,
                    position = (data["position"] as? Number)?.toInt(),
                )
                "board.column_updated" -> AppEvent.BoardColumnUpdated(
                    boardId = data["board_id"] as? String ?: return null,
                    columnId = data["column_id"] as? String ?: "",
                    title = data["title"] as? String,
                )
                "board.column_deleted" -> AppEvent.BoardColumnDeleted(
                    boardId = data["board_id"] as? String ?: return null,
                    columnId = data["column_id"] as? String ?: "",
                )
                else -> null
            }
        }

        // ── Heartbeat & reconnect ──

        private fun startHeartbeat() {
            // Counting from now gives a fresh socket the full timeout before the first ping must
            // arrive.
            lastPingTime = System.currentTimeMillis()
            heartbeatJob?.cancel()
            heartbeatJob =
                scope?.launch {
                    while (isActive) {
                        delay(HEARTBEAT_INTERVAL_MS)
                        // Example: with the last ping at 0 s, the checks at 15, 30, 45 and 60 s
                        // pass (60 is not greater than 60), and the check at 75 s closes with 1001
                        // and reconnects.
                        if (System.currentTimeMillis() - lastPingTime > HEARTBEAT_TIMEOUT_MS) {
                            webSocket?.close(1001, "Heartbeat timeout")
                            // onDisconnected cancels this very job, so the loop ends at its next
                            // delay.
                            onDisconnected()
                        }
                    }
                }
        }

        private fun onDisconnected() {
            _connectionState.value = EventConnectionState.Disconnected
            stopHeartbeat()
            scheduleReconnect()
        }

        private fun scheduleReconnect() {
            reconnectJob?.cancel()
            // After 10 scheduled attempts without a successful open, no further reconnect is
            // scheduled and the state stays Disconnected until connect is called again.
            if (reconnectAttempt >= maxReconnectAttempts) return
            reconnectJob =
                scope?.launch {
                    // Attempts 0 to 5 wait 1, 2, 4, 8, 16 and 30 s (32 s capped); later attempts
                    // wait 30 s.
                    val delayMs = minOf(1000L * (1L shl reconnectAttempt), maxReconnectDelay)
                    reconnectAttempt++
                    delay(delayMs)
                    // Skips reconnecting if a connection was established in the meantime.
                    if (_connectionState.value != EventConnectionState.Connected) {
                        connect(baseUrl)
                    }
                }
        }

        private fun stopHeartbeat() {
            heartbeatJob?.cancel()
            heartbeatJob = null
        }

        // Cancelling the scope first means scheduleReconnect cannot launch on it, and nulling
        // webSocket makes callbacks from the closed socket return early.
        fun disconnect() {
            stopHeartbeat()
            reconnectJob?.cancel()
            scope?.cancel()
            subscriptions.clear()
            _connectionState.value = EventConnectionState.Disconnected
            webSocket?.close(1000, "Client disconnect")
            webSocket = null
        }
    }
