/*
 * Holds the inbox screen's state in one StateFlow: stats, unread count, a paged message list
 * filtered by category, and loading and error flags. loadMessages and refresh both increment the
 * shared fetchVersion counter, so only the newest list request may write its result and stale
 * responses are dropped. User actions change the in-memory list first, then call the repository,
 * and restore or reload the list if the call fails. The socket subscriptions made in init schedule
 * a delayed silent refresh through refreshSoon, and onCleared removes them.
 */
package com.talratra.android.feature.inbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratra.android.core.notification.NotificationHelper
import com.talratra.android.data.event.AppEvent
import com.talratra.android.data.event.GlobalEventWebSocket
import com.talratra.android.data.inbox.InboxRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Dedicated Inbox screen ViewModel.
 *
 *  - Loads paginated mail list with category filter.
 *  - Loads aggregate stats and the unread count.
 *  - Pull-to-refresh reloads stats, then the first page of the list.
 *  - Optimistic UI: each action updates the in-memory list immediately and
 *    rolls back or reloads on failure.
 *  - WebSocket (`mail.*` + `task.updated`) triggers a debounced silent
 *    refresh — but only while the screen is alive. A new mail also
 *    raises a notification.
 */
@HiltViewModel
class InboxViewModel @Inject constructor(
    private val repository: InboxRepository,
    private val eventWS: GlobalEventWebSocket,
    private val notificationHelper: NotificationHelper,
) : ViewModel() {

    companion object {
        /**
         * Sent as the size of every list request; loadMore compares the loaded count against the
         * server total rather than against this value.
         */
        const val PAGE_SIZE = 20
    }

    private val _state = MutableStateFlow(InboxState())
    val state: StateFlow<InboxState> = _state.asStateFlow()

    // Track current page for "load more".
    private var currentPage = 0
    /**
     * Each list request from loadMessages or refresh increments this. A response is applied only
     * if the counter has not changed since that request began, so switching category while page 2
     * of the old category is loading discards that page.
     */
    private var fetchVersion = 0
    /**
     * Holds the pending debounced refresh so the next socket event can cancel it.
     */
    private var refreshJob: Job? = null
    /**
     * Ids returned by eventWS.on, kept only so onCleared can unsubscribe.
     */
    private var eventSubId: String? = null
    private var taskSubId: String? = null

    /**
     * The stats load and the first page load run as separate coroutines, and neither waits for the
     * other.
     */
    init {
        // Parallel: stats + first page.
        refreshStats()
        loadMessages(reset = true)

        // Every mail.* event schedules a refresh. Only MailNew also posts a notification, with an
        // empty subject when it has none.
        eventSubId = eventWS.on("mail.*") { event ->
            if (event is AppEvent.MailNew) notificationHelper.showNewMail(event.subject.orEmpty())
            refreshSoon()
        }
        taskSubId = eventWS.on("task.updated") { _ -> refreshSoon() }
    }

    // ── Filter & paging ───────────────────────────────────────

    fun selectCategory(category: InboxCategory) {
        // Selecting the current category again returns early, so no refetch happens.
        if (_state.value.category == category) return
        _state.value = _state.value.copy(category = category)
        loadMessages(reset = true)
    }

    fun loadMessages(reset: Boolean) {
        val current = _state.value
        val filter = current.category.key
        // A reset always asks for page 1. Otherwise it asks for the page after the last one that
        // succeeded, so with pages 1 and 2 loaded, currentPage is 2 and the request is for page 3.
        val page = if (reset) 1 else currentPage + 1
        // This guard applies only to appends. A reset always goes ahead, and the version bump
        // below supersedes any request still in flight.
        if (!reset && (current.isLoadingMore || current.isLoading)) return

        // The version is captured before launching, so any later call of loadMessages or refresh
        // makes this request stale.
        val version = ++fetchVersion
        viewModelScope.launch {
            // A reset clears the error and shows the full loading state. An append only sets
            // isLoadingMore, so the existing rows stay on screen.
            _state.value = if (reset)
                _state.value.copy(isLoading = true, isLoadingMore = false, error = null)
            else
                _state.value.copy(isLoadingMore = true)

            repository.list(
                filter = filter,
                page = page,
                size = PAGE_SIZE,
            ).onSuccess { resp ->
                if (version != fetchVersion) return@onSuccess
                val toAppend = resp.mails.map { it.toMessage() }
                // currentPage advances only on success, so a failed append retries the same page
                // next time.
                currentPage = page
                // An append concatenates without removing duplicates, so rows that shifted between
                // pages on the server can appear twice.
                _state.value = _state.value.copy(
                    messages = if (reset) toAppend else _state.value.messages + toAppend,
                    total = resp.total,
                    isLoading = false,
                    isLoadingMore = false,
                    isRefreshing = false,
                    error = null,
                )
            }.onFailure {
                // Stale failures are ignored too, so they cannot set an error over a newer
                // request's state.
                if (version != fetchVersion) return@onFailure
                _state.value = _state.value.copy(
                    isLoading = false,
                    isLoadingMore = false,
                    isRefreshing = false,
                    error = it.message,
                )
            }
        }
    }

    fun loadMore() {
        val s = _state.value
        if (s.isLoadingMore) return
        // Paging stops once the loaded count reaches the total from the last response, for example
        // 40 rows loaded of a total of 40.
        if (s.messages.size >= s.total) return
        loadMessages(reset = false)
    }

    /** Fire-and-forget reload of stats and the unread count. */
    private fun refreshStats() {
        // unreadCount is requested only after stats returns. A failure of either call leaves its
        // previous value in place.
        viewModelScope.launch {
            repository.stats().onSuccess { _state.value = _state.value.copy(stats = it) }
            repository.unreadCount().onSuccess { _state.value = _state.value.copy(unreadCount = it) }
        }
    }

    // ── Pull-to-refresh ──────────────────────────────────────

    /** Reload stats, then the list. silent = WS-triggered. */
    fun refresh(silent: Boolean = true) {
        // Incrementing the version here invalidates any in-flight loadMessages, including a load
        // more. The list result below then clears isLoadingMore.
        val version = ++fetchVersion
        if (!silent) {
            // A silent refresh leaves isRefreshing alone, so background updates show no spinner.
            _state.value = _state.value.copy(isRefreshing = true)
        }
        viewModelScope.launch {
            // stats first, then re-fetch page 1 with the *current* category.
            repository.stats().onSuccess { _state.value = _state.value.copy(stats = it) }
            repository.unreadCount().onSuccess { _state.value = _state.value.copy(unreadCount = it) }

            // The category is read only after both stats calls return. If selectCategory ran in
            // the meantime, its loadMessages incremented fetchVersion, so this result is
            // discarded.
            val category = _state.value.category.key
            repository.list(filter = category, page = 1, size = PAGE_SIZE)
                .onSuccess { resp ->
                    if (version != fetchVersion) return@onSuccess
                    // Replacing the list with page 1 also resets paging, so the next loadMore asks
                    // for page 2.
                    currentPage = 1
                    _state.value = _state.value.copy(
                        messages = resp.mails.map { it.toMessage() },
                        total = resp.total,
                        isLoading = false,
                        isLoadingMore = false,
                        isRefreshing = false,
                        error = null,
                    )
                }
                .onFailure {
                    if (version != fetchVersion) return@onFailure
                    _state.value = _state.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        isRefreshing = false,
                        error = it.message,
                    )
                }
        }
    }

    // ── Optimistic actions ────────────────────────────────────

    fun markRead(chatId: String) {
        // Recorded so that a rollback re-marks the message only if it really was unread before.
        val wasUnread = _state.value.messages.any { it.chatId == chatId && it.hasUnread }
        _state.value = _state.value.copy(
            messages = _state.value.messages.map {
                if (it.chatId == chatId && it.hasUnread) it.copy(hasUnread = false) else it
            },
        )
        viewModelScope.launch {
            // On success the stats and unread count are reloaded from the server, not adjusted
            // locally.
            repository.view(chatId)
                .onSuccess { refreshStats() }
                .onFailure {
                    _state.value = _state.value.copy(
                        messages = _state.value.messages.map {
                            if (wasUnread && it.chatId == chatId) it.copy(hasUnread = true) else it
                        },
                    )
                }
        }
    }

    fun markAllRead() {
        // The ids that were unread are kept so a failure restores exactly those. When nothing is
        // unread, no request is sent.
        val hadUnread = _state.value.messages.filter { it.hasUnread }.map { it.chatId }.toSet()
        if (hadUnread.isEmpty()) return
        _state.value = _state.value.copy(
            messages = _state.value.messages.map {
                if (it.hasUnread) it.copy(hasUnread = false) else it
            },
        )
        viewModelScope.launch {
            repository.markAllRead()
                .onSuccess { refreshStats() }
                .onFailure {
                    _state.value = _state.value.copy(
                        messages = _state.value.messages.map {
                            if (it.chatId in hadUnread) it.copy(hasUnread = true) else it
                        },
                    )
                }
        }
    }

    fun toggleBookmark(chatId: String) {
        // An id that is not in the loaded list returns without any request.
        val msg = _state.value.messages.find { it.chatId == chatId } ?: return
        val next = !msg.bookmarked
        _state.value = _state.value.copy(
            messages = _state.value.messages.map {
                if (it.chatId == chatId) it.copy(bookmarked = next) else it
            },
        )
        viewModelScope.launch {
            // The new value decides which endpoint is called.
            val r = if (next) repository.bookmark(chatId) else repository.unbookmark(chatId)
            r.onFailure {
                _state.value = _state.value.copy(
                    messages = _state.value.messages.map {
                        // On failure the flag is set back to its value before the toggle.
                        if (it.chatId == chatId) it.copy(bookmarked = !next) else it
                    },
                )
            }
        }
    }

    fun togglePin(chatId: String) {
        val msg = _state.value.messages.find { it.chatId == chatId } ?: return
        val next = !msg.inboxPinned
        _state.value = _state.value.copy(
            messages = _state.value.messages.map {
                if (it.chatId == chatId) it.copy(inboxPinned = next) else it
            },
        )
        viewModelScope.launch {
            val r = if (next) repository.pin(chatId) else repository.unpin(chatId)
            // On success the first page is reloaded from the server instead of keeping only the
            // local flip, which drops any extra pages loaded by loadMore.
            r.onSuccess { loadMessages(reset = true) }
             .onFailure {
                 _state.value = _state.value.copy(
                     messages = _state.value.messages.map {
                         if (it.chatId == chatId) it.copy(inboxPinned = !next) else it
                     },
                 )
             }
        }
    }

    /**
     * No snapshot is taken. On failure the list is reloaded from page 1 rather than restored,
     * which also drops pages loaded by loadMore.
     */
    fun delete(chatId: String) {
        _state.value = _state.value.copy(
            messages = _state.value.messages.filter { it.chatId != chatId },
        )
        viewModelScope.launch {
            repository.delete(chatId).onFailure { loadMessages(reset = true) }
        }
    }

    // ── WS debounce ───────────────────────────────────────────

    /** Debounced background refresh — collapses bursts of events into one. */
    private fun refreshSoon() {
        // Cancelling the pending job restarts the wait. Three events 500 ms apart give one
        // refresh, 1500 ms after the last event.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // Cancellation takes effect during this delay. Once refresh has started, its own
            // coroutine is not cancelled.
            delay(1500)
            refresh(silent = true)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Both socket subscriptions are removed here. Coroutines in viewModelScope are cancelled
        // by the framework when the ViewModel is cleared.
        eventSubId?.let { eventWS.off(it) }
        eventSubId = null
        taskSubId?.let { eventWS.off(it) }
        taskSubId = null
    }
}
