package com.talratra.android.feature.assistants.list

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.talratra.android.R
import com.talratra.android.core.ui.components.CuiTopAppBar

/** 助手页 TopBar lambda。 */
val assistantsListTopBar: @Composable () -> Unit = {
    CuiTopAppBar(title = stringResource(R.string.title_assistants))
}
