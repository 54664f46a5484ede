/*
 * Keeps the computer-list state for the screen. On creation it fetches the list once from the
 * repository. It publishes loading, items or an error through a read-only StateFlow, and each
 * later load() call refreshes it.
 */
package com.talratra.android.feature.computers.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talratra.android.data.computers.ComputersRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 电脑 Tab 的 ViewModel：创建时拉取一次列表。 */
@HiltViewModel
class ComputersViewModel @Inject constructor(
    private val repository: ComputersRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(ComputersState())
    val state: StateFlow<ComputersState> = _state.asStateFlow()

    init {
        load()
    }

    /** 重新拉取列表。 */
    fun load() {
        viewModelScope.launch {
            // Only the loading flag changes here, so a reload keeps showing the previous items
            // until the result arrives.
            _state.value = _state.value.copy(isLoading = true)
            // Both outcomes build a fresh state, so a failure clears earlier items, and a null
            // exception message leaves error null.
            repository.list()
                .onSuccess { items ->
                    _state.value = ComputersState(items = items, isLoading = false)
                }
                .onFailure { e ->
                    _state.value = ComputersState(isLoading = false, error = e.message)
                }
        }
    }
}
