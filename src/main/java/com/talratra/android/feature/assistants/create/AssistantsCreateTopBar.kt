package com.talratra.android.feature.assistants.create

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.talratra.android.R
import com.talratra.android.core.ui.components.CuiTopAppBar

/** Top bar of the assistant creation screen. */
@Composable
internal fun AssistantsCreateTopBar() {
    CuiTopAppBar(title = stringResource(R.string.title_assistant_create))
}
