/*
 * Draws a full-height vertical border in the light border color along the left edge of the draw
 * area.
 */
package com.talratra.android.feature.chat.components.renderers

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.talratra.android.core.theme.CuiTokens

internal class ExecuteBlockBorderLine(private val borderLight: Color) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
      // The theme stroke token is converted to pixels with this scope's density, so the width
      // follows the screen.
      val strokeWidth = drawScope.run { CuiTokens.Size.stroke.toPx() }
      drawScope.drawLine(
        borderLight,
        Offset(0f, 0f),
        Offset(0f, drawScope.size.height),
        strokeWidth,
      )
    }
  }
