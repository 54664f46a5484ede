/*
 * Turns icon names, with or without a leading "material-", into filled Material icons from a fixed
 * table, so UI code can pick an icon by a string. Lookup strips the prefix once and then matches
 * the rest exactly against the table keys. Any name not in the table yields null, as does a null
 * name, and the caller chooses what to show instead.
 */
package com.talratra.android.core.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Work
import androidx.compose.ui.graphics.vector.ImageVector

/** Maps "material-" prefixed icon names to ImageVector. */
object MaterialIconMapper {

    /**
     * Keys are compared case-sensitively, and several differ from the icon they map to:
     * "folder_special" gives Folder, "task" gives TaskAlt and "group" gives Groups. Adding an icon
     * needs both an entry here and its import above.
     */
    private val iconMap: Map<String, ImageVector> = mapOf(
        // General
        "lightbulb" to Icons.Filled.Lightbulb,
        "rocket_launch" to Icons.Filled.RocketLaunch,
        "work" to Icons.Filled.Work,
        "school" to Icons.Filled.School,
        "task" to Icons.Filled.TaskAlt,
        "edit_note" to Icons.Filled.EditNote,
        "search" to Icons.Filled.Search,
        "folder_special" to Icons.Filled.Folder,
        "group" to Icons.Filled.Groups,
        // Data
        "analytics" to Icons.Filled.Analytics,
        "query_stats" to Icons.Filled.QueryStats,
        "bar_chart" to Icons.Filled.BarChart,
        "attach_money" to Icons.Filled.AttachMoney,
        "shopping_cart" to Icons.Filled.ShoppingCart,
        // Tech
        "code" to Icons.Filled.Code,
        "science" to Icons.Filled.Science,
        "palette" to Icons.Filled.Palette,
        "campaign" to Icons.Filled.Campaign,
        "support_agent" to Icons.Filled.SupportAgent,
    )

    fun icon(name: String?): ImageVector? {
        if (name == null) return null
        // removePrefix only drops a leading "material-", so "material-code" and "code" both become
        // "code" and resolve to Icons.Filled.Code, while "material-Code" becomes "Code" and finds
        // nothing.
        val key = name.removePrefix("material-")
        return iconMap[key]
    }
}
