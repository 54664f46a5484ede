/*
 * Builds a generic outline with straight sides up to 70% of the height, topped by a half-ellipse
 * arc that touches the top edge.
 */
package com.talratra.android.feature.chat.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class UpwardArcShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val w = size.width; val h = size.height
        val path = Path().apply {
            moveTo(0f, h); lineTo(0f, h * (1f - 0.3f))
            // The oval is 1.4h tall and centred at 0.7h, so the 180° sweep from its left point
            // peaks at mid-width, y=0.
            arcTo(Rect(0f, 0f, w, h * 1.4f), 180f, 180f, false)
            lineTo(w, h); close()
        }
        return Outline.Generic(path)
    }
}
