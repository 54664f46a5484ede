package com.talratra.android.feature.chat

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratra.android.core.network.ApiClient
import com.talratra.android.data.chat.AssistantInfo
import com.talratra.android.data.chat.ChatMessage
import com.talratra.android.data.chat.ChatSessionRepository
import com.talratra.android.data.chat.ChatStreamMerger
import com.talratra.android.data.chat.ChatTabManager
import com.talratra.android.data.chat.ChatWebSocket
import com.talratra.android.data.chat.ConnectionState
import com.talratra.android.data.chat.StreamState
import com.talratra.android.data.chat.WsEvent
import com.talratra.android.feature.chat.components.Attachment
import com.talratra.android.feature.chat.components.AttachmentType
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

@HiltViewModel
class ChatViewModel @Inject constructor(
    private val ws: ChatWebSocket,
    private val tabManager: ChatTabManager,
    private val apiClient: ApiClient,
    private val sessionRepository: ChatSessionRepository,
) : ViewModel() {

    private var currentChatId: String? = null
    private var eventsJob: Job? = null
    private var isLoadingMoreHistory = false

    // Merges incremental message chunks.
    private val merger = ChatStreamMerger()

    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state.asStateFlow()

    // ==================== Connection ====================

    // Prefix that scopes message ids to the current stream. Regenerated on connect(),
    // replaced by the request id on stream start and cleared on stream end.
    private var streamId: String = ""

    // Scoped ids of messages that have reached message_end, so later non-delta chunks
    // for them are dropped; reset on stream start and end.
    private val completedMessages = mutableSetOf<String>()

    // True until the first message is sent from this view model; passed to sendRun.
    private var isFirstRun = true

    fun connect(chatId: String) {
        Log.d(TAG, "connect() chatId=$chatId")
        currentChatId = chatId
        isLoadingMoreHistory = false
        // New stream id per connection.
        streamId = System.currentTimeMillis().toString()
        tabManager.openTab(chatId)
        // A fresh ChatState drops the previous chat's messages, error and paging data.
        _state.value = ChatState(
            connectionState = ConnectionState.CONNECTING,
            isLoadingHistory = true,
        )

        // Load session info
        viewModelScope.launch {
            sessionRepository.getSession(chatId).onSuccess { session ->
                if (currentChatId == chatId) {  // guard against tab switch during fetch
                    _state.value = _state.value.copy(session = session)
                }
            }
        }

        // Start listening for events before connecting — cancel the old collector and
        // wait for it to finish before collecting again.
        val oldJob = eventsJob
        oldJob?.cancel()
        eventsJob = viewModelScope.launch {
            // Cancelling alone does not wait for the old collector to stop. Joining first means
            // two collectors never handle the same event stream at once and race on _state.
            oldJob?.join()
            ws.events.collect { event ->
                when (event) {
                    is WsEvent.Connected -> {
                        Log.d(TAG, "Connected")
                        // Clear any stale error on (re)connect.
                        _state.value = _state.value.copy(
                            connectionState = ConnectionState.CONNECTED,
                            error = null,
                        )
                    }

                    is WsEvent.Reconnecting -> {
                        _state.value = _state.value.copy(
                            connectionState = ConnectionState.RECONNECTING,
                        )
                    }

                    is WsEvent.Message -> {
                        // lastSequence only grows; an out-of-order chunk never lowers it.
                        val updated = processMessage(_state.value.messages, event.msg)
                        _state.value = _state.value.copy(
                            messages = updated,
                            lastSequence = maxOf(_state.value.lastSequence, event.msg.sequence),
                        )
                    }

                    is WsEvent.StreamStart -> {
                        // A missing requestId falls back to a timestamp, so the prefix is never
                        // empty while streaming.
                        streamId = event.data.requestId ?: System.currentTimeMillis().toString()
                        // Ids completed under the old prefix can never match again, so the set is
                        // emptied.
                        completedMessages.clear()
                        // Drop leftover loading markers before the new stream starts.
                        val cleanMessages = _state.value.messages.filter { msg ->
                            msg.type != "loading"
                        }
                        _state.value = _state.value.copy(
                            messages = cleanMessages,
                            streamState = StreamState.Streaming(streamId),
                            error = null,
                            streamAssistant = event.data.assistant,
                        )
                        tabManager.setRunning(chatId, true)
                    }

                    is WsEvent.StreamEnd -> {
                        // Until the next stream start, ids are scoped with an empty prefix, e.g.
                        // ":m1".
                        streamId = ""
                        completedMessages.clear()
                        _state.value = _state.value.copy(streamState = StreamState.Idle)
                        tabManager.setRunning(chatId, false)
                        // Surface non-benign run errors.
                        if (event.data.status == "error") {
                            // A benign error maps to null, so the error already in state is kept.
                            val err = event.data.error?.takeIf { !isBenignError(it) }
                            if (err != null) _state.value = _state.value.copy(error = err)
                        }
                    }

                    is WsEvent.ReadComplete -> {
                        Log.d(TAG, "ReadComplete: ${event.messages.size} msgs, hasMore=${event.hasMore}, isLoadingMore=$isLoadingMoreHistory, live=${event.live}, firstId=${event.firstId}")

                        // A live probe must not replace what is on screen, only clear loading and
                        // refresh hasMore.
                        if (event.live) {
                            // Live probe response — keep the current messages, only update hasMore.
                            _state.value = _state.value.copy(
                                isLoadingHistory = false,
                                hasMore = event.hasMore,
                            )
                        } else if (isLoadingMoreHistory) {
                            // Pagination load — prepend older messages
                            val processed = processHistoryMessages(event.messages, event.assistants, currentChatId)
                            // Older history goes in front; the existing messages keep their order
                            // after it.
                            val olderMessages = processed + _state.value.messages
                            _state.value = _state.value.copy(
                                messages = olderMessages,
                                isLoadingMore = false,
                                hasMore = event.hasMore,
                                firstId = event.firstId ?: _state.value.firstId,
                            )
                            // Clearing the flag lets loadMoreHistory request the next page; the
                            // next non-live ReadComplete counts as an initial load.
                            isLoadingMoreHistory = false
                        } else {
                            // Initial load — replace messages with the processed history
                            val processed = processHistoryMessages(event.messages, event.assistants, currentChatId)
                            // The initial load also resets the stream to Idle and clears the
                            // assistant, so a run left marked running is ended.
                            _state.value = _state.value.copy(
                                messages = processed,
                                isLoadingHistory = false,
                                hasMore = event.hasMore,
                                streamState = StreamState.Idle,
                                streamAssistant = null,
                                firstId = event.firstId,
                            )
                            tabManager.setRunning(chatId, false)
                        }
                    }

                    is WsEvent.LiveStatus -> {
                        // The empty stream id here is not the current streamId.
                        val running = event.status == "running"
                        _state.value = _state.value.copy(
                            streamState = if (running) StreamState.Streaming("") else StreamState.Idle,
                        )
                        tabManager.setRunning(chatId, running)
                    }

                    is WsEvent.Error -> {
                        Log.e(TAG, "Error: ${event.message}")
                        // Benign errors (duplicate, already running, ...) are not surfaced.
                        if (!isBenignError(event.message)) {
                            _state.value = _state.value.copy(error = event.message)
                        }
                    }

                    is WsEvent.Disconnected -> {
                        // The sync after this when overwrites connectionState with
                        // ws.connectionState for every event, including this one.
                        _state.value = _state.value.copy(
                            connectionState = ConnectionState.DISCONNECTED,
                        )
                    }
                }

                // Sync connection state
                _state.value = _state.value.copy(
                    connectionState = ws.connectionState.value,
                )
            }
        }

        // Connect WebSocket after the collector is started
        ws.connect(chatId)

        // Timeout: if ReadComplete doesn't arrive within 2s, stop showing the loading state
        viewModelScope.launch {
            // After 2000 ms only the loading flag is cleared. A late ReadComplete is still applied
            // when it arrives.
            delay(2000)
            if (_state.value.isLoadingHistory) {
                Log.w(TAG, "ReadComplete timeout!")
                _state.value = _state.value.copy(
                    isLoadingHistory = false,
                )
            }
        }
    }

    // ==================== Message Processing ====================

    /**
     * Process a batch of history messages from ReadComplete: drop loading/action markers and
     * attach assistant info to the first message of each run of the same assistant.
     * User messages reset the run and are kept as-is.
     */
    private fun processHistoryMessages(
        messages: List<ChatMessage>,
        assistants: Map<String, AssistantInfo>?,
        mainAssistantId: String?,
    ): List<ChatMessage> {
        Log.d(TAG, "processHistoryMessages: ${messages.size} msgs, assistants=${assistants?.size ?: 0}")

        // The run state is carried across the map. For [user, A, A, B, A], assistant info goes on
        // the 1st A, on B and on the last A only.
        var lastAssistantId: String? = null
        return messages
            .filter { it.type != "loading" && it.type != "action" }
            .map { msg ->
                val assistantId = msg.assistantId
                var assistantInfo = if (assistantId != null) {
                    assistants?.get(assistantId)
                } else null

                // Threaded messages use the main assistant when one is given
                if (msg.threadId != null && mainAssistantId != null) {
                    // This replaces the per-message lookup for threaded messages, even with null
                    // when mainAssistantId is not in the map.
                    assistantInfo = assistants?.get(mainAssistantId)
                }

                // A user message ends the run, so the next assistant message gets its info again.
                if (msg.type == "user_input") {
                    lastAssistantId = null
                    msg // User messages — no assistant
                } else if (assistantInfo != null && assistantInfo.assistantId != lastAssistantId) {
                    Log.d(TAG, "  attach assistant: ${assistantInfo.name} (${assistantInfo.assistantId}) to msg ${msg.type}")
                    lastAssistantId = assistantInfo.assistantId
                    msg.withAssistant(assistantInfo)
                } else {
                    msg
                }
            }
    }

    /**
     * Merge a single incoming message chunk into the list using the ChatStreamMerger.
     */
    private fun processMessage(
        messages: List<ChatMessage>,
        chunk: ChatMessage,
    ): List<ChatMessage> {
        val chatId = currentChatId ?: return messages

        // Message id scoped to the current stream.
        val rawId = chunk.messageId

        // Chunks without an id can't be matched, so they are appended unscoped and never merged.
        if (rawId == null) return messages + chunk

        // Raw ids are only unique within a stream, so they are prefixed with streamId. For
        // example, streamId "r7" and raw id "m1" give "r7:m1", and the same "m1" in the next
        // stream cannot merge into it.
        val messageId = "$streamId:$rawId"

        // Drop event chunks.
        if (chunk.type == "event") return messages

        // Drop non-delta chunks for content that already reached message_end.
        // Echoed user_input always passes.
        if (chunk.type != "user_input" && !chunk.delta && messageId in completedMessages) return messages

        // User message echo
        if (chunk.type == "user_input") {
            // The echo is dropped when a message with the same scoped id, or the same raw id under
            // any prefix, is already shown. This also matches an optimistic message sent before a
            // stream start changed streamId.
            if (messages.any { it.messageId == messageId || it.messageId?.endsWith(":$rawId") == true }) return messages
            return messages + chunk.copy(messageId = messageId)
        }

        // type_change — update the merger cache so subsequent deltas extend
        // from the new type, then replace the current message in place (or append it).
        if (chunk.typeChange) {
            // The merger cache must switch type before the list changes, or the next delta would
            // be merged onto the old type.
            merger.applyTypeChange(chatId, messageId, chunk)
            val existingIdx = messages.indexOfLast { it.messageId == messageId }
            // The replacement is a whole message rather than a fragment, so delta is forced to
            // false.
            val replacement = chunk.copy(messageId = messageId, delta = false).run {
                if (existingIdx >= 0) withAssistant(messages[existingIdx].assistant).withChildren(messages[existingIdx].children)
                else this
            }
            return if (existingIdx >= 0) {
                messages.toMutableList().apply { this[existingIdx] = replacement }
            } else {
                messages + replacement
            }
        }

        // Child block: route by parent_message_id into the parent's children.
        val parentMessageId = chunk.props?.get("parent_message_id") as? String
        if (parentMessageId != null) {
            // The parent id is scoped with the same streamId, so a child only attaches to a parent
            // from the current stream.
            val parentId = "$streamId:$parentMessageId"
            // The merger records the child even when the parent is not in the list yet. The list
            // itself only changes if the parent is found.
            val updatedChildren = merger.applyChildDelta(chatId, parentId, messageId, chunk)
            val parentIdx = messages.indexOfLast { it.messageId == parentId }
            return if (parentIdx >= 0) {
                val updatedParent = messages[parentIdx].withChildren(updatedChildren)
                messages.toMutableList().apply { this[parentIdx] = updatedParent }
            } else {
                messages // parent not found, ignore
            }
        }

        // Main content — merge the delta via the merger.
        val (mergedType, mergedProps) = merger.applyDelta(chatId, messageId, chunk)

        // loading marker done → remove from list
        if (mergedType == "loading" && mergedProps["done"] == true) {
            // Only the last message with this id is removed; without a match the list is
            // unchanged.
            val idx = messages.indexOfLast { it.messageId == messageId }
            return if (idx >= 0) messages.toMutableList().apply { removeAt(idx) } else messages
        }

        // Main content: replace existing message with merged result
        val newMessage = chunk.copy(
            messageId = messageId,
            type = mergedType,
            props = mergedProps,
            delta = chunk.delta,
        )

        val existingIdx = messages.indexOfLast { it.messageId == messageId }

        return if (existingIdx >= 0) {
            // Fields the chunk leaves null keep the values from the existing message, so a partial
            // chunk never wipes them.
            val existing = messages[existingIdx]
            // Keep blockId/threadId/metadata from the existing message when the chunk lacks them,
            // along with its assistant and children.
            val updated = newMessage.copy(
                blockId = chunk.blockId ?: existing.blockId,
                threadId = chunk.threadId ?: existing.threadId,
                metadata = chunk.metadata ?: existing.metadata,
            ).withAssistant(existing.assistant).withChildren(existing.children)
            messages.toMutableList().apply { this[existingIdx] = updated }
        } else {
            messages + newMessage
        }
    }

    // ==================== Actions ====================

    /** Mark a content-scoped message id as completed (called from UI layer on message_end). */
    fun onMessageEnd(rawMessageId: String?) {
        // The id is scoped with the current streamId, so it only suppresses chunks from the same
        // stream.
        if (rawMessageId != null) completedMessages.add("$streamId:$rawMessageId")
    }

    fun loadMoreHistory() {
        // Request the page of history before the first loaded message.
        val before = _state.value.firstId ?: return
        // This prevents overlapping page requests and requests past the last page.
        if (isLoadingMoreHistory || !_state.value.hasMore) return

        isLoadingMoreHistory = true
        _state.value = _state.value.copy(isLoadingMore = true)
        // Pages hold 50 messages. The reply arrives as a ReadComplete and is handled while
        // isLoadingMoreHistory is true.
        ws.sendRead(before, 50)
    }

    fun renameSession(newTitle: String) {
        val chatId = currentChatId ?: return
        // Blank titles are ignored, and others are sent trimmed.
        if (newTitle.isBlank()) return
        viewModelScope.launch {
            sessionRepository.updateSession(chatId, newTitle.trim())
                .onSuccess { session ->
                    _state.value = _state.value.copy(session = session)
                }
                .onFailure { Log.w(TAG, "renameSession() failed: $it") }
        }
    }

    fun sendMessage(text: String) {
        sendMessage(text, emptyList(), null, null, null, null)
    }

    fun sendMessage(text: String, attachments: List<Attachment> = emptyList(), assistantId: String? = null, model: String? = null, columnId: String? = null, workspaceId: String? = null) {
        Log.d(TAG, "sendMessage() textLen=${text.length} attachments=${attachments.size} assistantId=$assistantId isFirstRun=$isFirstRun")

        val userMsgId = "user-${System.currentTimeMillis()}"
        // The server gets the raw userMsgId, and the local copy stores it scoped. An echo carrying
        // the same raw id under the same streamId then maps onto this message.
        val scopedId = "$streamId:$userMsgId"

        val content = assembleContent(text, attachments)

        // Show the user message immediately
        val userMsg = ChatMessage(
            "user_input",
            mapOf("content" to content),
            "local-$userMsgId",
            null,
            scopedId,
        )
        _state.value = _state.value.copy(
            messages = _state.value.messages + userMsg,
        )

        // isFirstRun is true only for the first send from this view model, text or voice.
        ws.sendRun(content, assistantId, isFirstRun, userMsgId, model, columnId, workspaceId)
        isFirstRun = false
    }

    /**
     * Voice send. [wrapper] is the audio file reference, sent as the first `file` content part
     * described by [fileName]/[mimeType]. Sendable [attachments] follow as image_url/file parts.
     */
    fun sendVoiceAudio(wrapper: String, assistantId: String? = null, attachments: List<Attachment> = emptyList(), fileName: String = "voice.wav", mimeType: String = "audio/wav", columnId: String? = null, workspaceId: String? = null) {
        Log.d(TAG, "sendVoiceAudio() wrapper=$wrapper assistantId=$assistantId attachments=${attachments.size} fileName=$fileName isFirstRun=$isFirstRun")

        val userMsgId = "user-${System.currentTimeMillis()}"
        val scopedId = "$streamId:$userMsgId"

        // Content: the audio file part first, then any sendable attachments.
        val content = buildList<Any> {
            // The audio part always comes first, ahead of any attachments.
            add(mapOf("type" to "file", "file" to mapOf("url" to wrapper, "filename" to fileName, "mime_type" to mimeType)))
            // Attachments that can't be sent, and types other than IMAGE or FILE, are left out.
            for (att in attachments.filter { it.canSend }) {
                when (att.type) {
                    AttachmentType.IMAGE -> add(mapOf("type" to "image_url", "image_url" to mapOf("url" to att.wrapper, "detail" to "auto")))
                    AttachmentType.FILE -> add(mapOf("type" to "file", "file" to mapOf("url" to att.wrapper, "filename" to att.name)))
                    else -> {}
                }
            }
        }

        val userMsg = ChatMessage(
            "user_input",
            mapOf("content" to content),
            "local-$userMsgId",
            null,
            scopedId,
        )
        _state.value = _state.value.copy(messages = _state.value.messages + userMsg)

        ws.sendRun(content, assistantId, isFirstRun, userMsgId, null, columnId, workspaceId)
        isFirstRun = false
    }

    private fun assembleContent(text: String, attachments: List<Attachment>): Any {
        val sendable = attachments.filter { it.canSend }

        // A lone text part collapses to a plain string. "hi" with no attachments gives "hi"; "hi"
        // plus one image gives a two-part list. Blank text with no attachments gives an empty
        // list.
        return buildList<Any> {
            if (text.isNotBlank()) {
                add(mapOf("type" to "text", "text" to text))
            }
            for (att in sendable) {
                when (att.type) {
                    AttachmentType.IMAGE -> add(
                        mapOf("type" to "image_url", "image_url" to mapOf("url" to att.wrapper, "detail" to "auto"))
                    )
                    AttachmentType.FILE -> add(
                        mapOf("type" to "file", "file" to mapOf("url" to att.wrapper, "filename" to att.name))
                    )
                    else -> {}
                }
            }
        }.let { parts ->
            if (parts.size == 1 && (parts[0] as Map<*, *>)["type"] == "text") {
                (parts[0] as Map<*, *>)["text"] as String
            } else {
                parts
            }
        }
    }

    /** Resolve a relative server path to an absolute URL (e.g. "/assets/xxx.png" → "https://api.example.com/assets/xxx.png") */
    fun resolveAvatarUrl(avatarPath: String?): String? {
        if (avatarPath.isNullOrBlank()) return null
        // The "http" prefix also covers "https".
        if (avatarPath.startsWith("http")) return avatarPath
        return apiClient.serverUrl.trimEnd('/') + avatarPath
    }

    /**
     * Resolve a message `file`-block URL:
     * - null or blank → null
     * - absolute `http://` / `https://` → used as-is
     * - `__yao.attachment://<id>` → `{baseUrl}file/__yao.attachment/<id>/content`
     * - anything else → returned unchanged
     */
    fun resolveFileUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw
        val prefix = "__yao.attachment://"
        if (raw.startsWith(prefix)) {
            val uid = raw.removePrefix(prefix)
            // No separator is added, so baseUrl must end with "/".
            return "${apiClient.baseUrl}file/__yao.attachment/$uid/content"
        }
        return raw
    }

    /** Bearer header for file fetches, or null when no access token is present. */
    fun authHeader(): String? = apiClient.accessToken?.let { "Bearer $it" }

    /**
     * Download a file URL to raw bytes via the API client's OkHttp client.
     */
    suspend fun fetchFileBytes(url: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        try {
            val resp = apiClient.okHttpClient
                .newCall(Request.Builder().url(url).get().build())
                .execute()
            // A missing body fails even on a 2xx response.
            val bytes = resp.body?.bytes()
            if (resp.isSuccessful && bytes != null) {
                Result.success(bytes)
            } else {
                Result.failure(IOException("Download failed (${resp.code})"))
            }
        } catch (e: Exception) {
            // This also catches the IllegalArgumentException that Request.Builder.url throws for a
            // malformed URL.
            Result.failure(e)
        }
    }

    /** Fetch the byte size of a `__yao.attachment://` reference from
     * `{baseUrl}file/__yao.attachment/<id>` (JSON `bytes` field). Fails for a blank or unsupported
     * reference, a missing/negative size or any request error. */
    suspend fun fetchAttachmentSize(raw: String?): Result<Long> = withContext(Dispatchers.IO) {
        if (raw.isNullOrBlank()) return@withContext Result.failure(IOException("no attachment reference"))
        val prefix = "__yao.attachment://"
        val uid = raw.removePrefix(prefix)
        // removePrefix returns the input unchanged when the prefix is absent, which marks the
        // reference as unsupported.
        if (uid == raw) return@withContext Result.failure(IOException("unsupported attachment reference"))
        val url = "${apiClient.baseUrl}file/__yao.attachment/$uid"
        try {
            val resp = apiClient.okHttpClient
                .newCall(Request.Builder().url(url).get().build())
                .execute()
            val body = resp.body?.string()
            val bytes = if (resp.isSuccessful && body != null) {
                // A missing "bytes" field yields -1 and so fails. A body that is not JSON throws
                // and is caught below.
                JSONObject(body).optLong("bytes", -1L)
            } else -1L
            if (bytes >= 0) Result.success(bytes) else Result.failure(IOException("attachment metadata failed (${resp.code})"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun stop() { ws.stop() }
    fun retry() { ws.send("retry") }
    fun repeatCommand() { ws.send("repeat") }
    /**
     * Reconnecting reruns connect, which resets state and reloads history.
     */
    fun reconnect() { currentChatId?.let { connect(it) } }

    override fun onCleared() {
        super.onCleared()
        // The tab is closed and the merger cache cleared before the socket is dropped.
        currentChatId?.let { tabManager.closeTab(it) }
        merger.clear()
        ws.disconnect()
    }

    companion object {
        private const val TAG = "YAO_CHAT"

        /** Markers of StreamEnd/Error messages that are not shown as errors. */
        private val BENIGN_ERROR_MARKERS = listOf(
            "duplicate", "idempot", "busy", "already", "正在处理", "重复", "幂等"
        )
    }

    /** True for harmless runtime errors that should not be surfaced. */
    private fun isBenignError(message: String): Boolean {
        // Lowercasing makes the Latin markers case-insensitive; CJK markers are unaffected.
        val lower = message.lowercase()
        return BENIGN_ERROR_MARKERS.any { lower.contains(it) }
    }
}
