package com.talratra.android.core.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's icon set, named by what each icon does. */
object CuiIcon {
    val Download: ImageVector get() = Icons.Outlined.FileDownload
}

/** Draws [icon] from the [CuiIcon] set in the current content colour. */
@Composable
fun CuiIcon(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    Icon(imageVector = icon, contentDescription = contentDescription, modifier = modifier)
}
