package com.talratra.android.feature.workspace.preview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.viewinterop.AndroidView

import com.talratra.android.R
import com.talratra.android.core.network.ApiClient
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.core.theme.chatboxColors
import com.talratra.android.core.ui.components.CuiIcon
import com.talratra.android.feature.chat.components.MarkdownText

import dagger.hilt.android.EntryPointAccessors

import kotlin.math.max

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Semantics key exposing the current image zoom scale.
 */
val ZoomScaleKey = SemanticsPropertyKey<Float>("ZoomScale")

/**
 * Render a [WorkspaceFilePreviewState] into the preview surface:
 * - Loading indicator, or an error panel with Retry
 * - Image: [WorkspaceImage] with pinch-zoom
 * - HTML: [WorkspaceHtmlPreview] in a WebView
 * - Markdown: rendered markdown
 * - Binary content: an "unavailable" message
 * - Text: selectable monospace content
 */
@Composable
fun WorkspaceFileContent(
    state: WorkspaceFilePreviewState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    fileName: String = "",
    onDownload: (() -> Unit)? = null,
) {
    val c = chatboxColors()
    // Opaque background so failed loads never show bare black.
    Box(
        modifier
            .fillMaxSize()
            .background(c.bgContent),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order sets priority: loading hides everything, an error hides any content, and
        // image and HTML payloads win over text. Markdown is chosen by file name before the NUL
        // check, so a markdown-named file is rendered even if it holds NUL characters.
        when {
            state.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))

            state.error != null -> Column(
                Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    state.error.orEmpty(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
                Button(onRetry, Modifier.padding(top = CuiTokens.Space.s3)) {
                    Text(stringResource(R.string.btn_retry))
                }
            }

            state.imageBytes != null -> WorkspaceImage(
                bytes = state.imageBytes,
                modifier = Modifier.fillMaxSize(),
            )

            state.htmlUrl != null -> WorkspaceHtmlPreview(
                url = state.htmlUrl,
                modifier = Modifier.fillMaxSize(),
            )

            // Markdown is detected from fileName, so with the default empty name this branch is
            // never taken.
            isMarkdownPath(fileName) -> {
                // Rendered markdown view.
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(CuiTokens.Space.s4)
                        .testTag("ws_md_view"),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    MarkdownText(text = state.content)
                }
            }

            // A NUL character is taken as the sign of binary content, which is not shown as text.
            state.content.indexOf('\u0000') >= 0 -> Text(
                stringResource(R.string.workspace_binary_preview_unavailable),
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(CuiTokens.Space.s6),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            else -> {
                // Selection lets the user copy plain text out of the preview.
                SelectionContainer {
                    Text(
                        text = state.content,
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(CuiTokens.Space.s4),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = CuiTokens.Type.caption,
                            fontFamily = FontFamily.Monospace,
                        ),
                    )
                }
            }
        }

        // Download button overlaying the preview.
        if (onDownload != null && !state.isLoading && state.error == null) {
            val isDark = isSystemInDarkTheme()
            IconButton(
                onClick = onDownload,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(CuiTokens.Space.s4)
                    .size(CuiTokens.Size.emptyIcon)
                    .clip(CircleShape)
                    .background(CuiTokens.Color.frostedBg(isDark), CircleShape)
                    .border(
                        CuiTokens.Line.regular,
                        CuiTokens.Color.frostedBorder(isDark),
                        CircleShape,
                    )
                    .testTag("ws_download_btn"),
            ) {
                CuiIcon(
                    CuiIcon.Download,
                    contentDescription = stringResource(R.string.cd_download),
                    modifier = Modifier.size(CuiTokens.Icon.lg),
                )
            }
        }
    }
}

/**
 * HTML preview: loads [url] in an in-app [WebView] with JavaScript and DOM
 * storage enabled, after setting the access token as an `access_token` cookie
 * for the server host.
 */
@Composable
private fun WorkspaceHtmlPreview(url: String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Remembered so the entry point lookup runs once, not on every recomposition.
    val apiClient = remember {
        EntryPointAccessors.fromApplication(
            ctx.applicationContext,
            WorkspacePreviewEntryPoint::class.java,
        ).apiClient()
    }

    AndroidView(
        factory = { context ->
            // Set the access_token cookie before loading so the initial request is
            // authenticated.
            setPreviewAccessTokenCookie(apiClient)
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                // A plain WebViewClient keeps link navigation inside this WebView.
                webViewClient = WebViewClient()
                loadUrl(url)
            }
        },
        modifier = modifier.fillMaxSize().testTag("ws_html_view"),
    )
}

/**
 * Set the `access_token` cookie for the API server host (and its subdomains)
 * in the WebView's cookie manager. Does nothing without a token or a parsable
 * server URL.
 */
private fun setPreviewAccessTokenCookie(apiClient: ApiClient) {
    // No token means no cookie, and the page loads unauthenticated.
    val token = apiClient.accessToken ?: return
    val base = apiClient.serverUrl
    if (base.isBlank()) return
    // Unparsable URLs yield null here, and runCatching guards any throw, so both skip the cookie.
    val host = runCatching { base.toHttpUrlOrNull()?.host }.getOrNull() ?: return
    val cm = CookieManager.getInstance()
    cm.setAcceptCookie(true)
    // Domain=.host extends the cookie to subdomains, and HttpOnly keeps it out of reach of page
    // scripts.
    cm.setCookie(
        "https://$host",
        "access_token=$token; Domain=.$host; Path=/; HttpOnly",
    )
    // Flushing writes the cookie to persistent storage.
    cm.flush()
}

/**
 * Decode [bytes] and render with pinch-to-zoom.
 *
 * Pan/zoom state is local to the composable. Large images are decoded with an
 * `inSampleSize` so the bitmap stays within a safe pixel budget, and an
 * undecodable payload shows a visible fallback message.
 */
@Composable
private fun WorkspaceImage(bytes: ByteArray, modifier: Modifier = Modifier) {
    // Size the decode target to the screen: allow 4x the larger screen edge in
    // px for zoom headroom, bounded to 2048..8192.
    val config = LocalConfiguration.current
    val density = LocalDensity.current
    val screenPx = max(config.screenWidthDp, config.screenHeightDp) * density.density
    // For example, a larger edge of 800 dp at density 2 gives 1600 px, times 4 is 6400. The same
    // edge at density 1 gives 1600, which is raised to 2048.
    val maxPx = (screenPx * 4).toInt().coerceIn(2048, 8192)
    // Keyed on bytes only, so a change in maxPx alone keeps the earlier bitmap.
    val bitmap = remember(bytes) { decodeSampledBitmap(bytes, maxPx = maxPx) }
    Box(
        modifier.clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            var scale by remember { mutableStateOf(1f) }
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("img_preview")
                    .zoomable(scale = { scale }, onScaleChange = { scale = it })
                    .semantics { this[ZoomScaleKey] = scale },
            )
        } else {
            // Decode failure is shown as a message, not a blank image.
            Text(
                stringResource(R.string.workspace_image_decode_failed),
                modifier = Modifier.padding(CuiTokens.Space.s6),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Decode bytes to a bitmap downsampled so neither dimension exceeds
 * [maxPx] and the total pixel count stays within a safe budget.
 * Returns null when the payload can't be decoded.
 */
private fun decodeSampledBitmap(bytes: ByteArray, maxPx: Int = 4096): Bitmap? =
    runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        // runCatching is inline, so this returns null from decodeSampledBitmap itself when the
        // header gives no usable size.
        if (width <= 0 || height <= 0) return null

        // Try the full decode only when it's already within the safe budget.
        val maxPixels = 12_000_000L // ~48 MB as ARGB_8888
        // 12,000,000 pixels at 4 bytes each is about 48 MB. Only images within that budget get a
        // full-size decode, regardless of maxPx.
        if (width.toLong() * height <= maxPixels) {
            // If the full decode runs out of memory, control falls through to the sampled decode
            // below.
            try {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: OutOfMemoryError) {
                // Fall back to a sampled decode.
            }
        }

        // The sample is doubled because inSampleSize is applied as a power of two. For 10000x8000
        // with maxPx 4096: at 2 the width is 5000, still too wide; at 4 the size is 2500x2000 = 5M
        // pixels, so 4 is used.
        var sample = 1
        while (width / sample > maxPx || height / sample > maxPx ||
            (width / sample).toLong() * (height / sample) > maxPixels
        ) {
            sample *= 2
        }
        BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        )
    }.getOrNull()

@Composable
private fun Modifier.zoomable(
    scale: () -> Float,
    onScaleChange: (Float) -> Unit,
): Modifier {
    // Pinch-to-zoom (1x..4x) with drag-to-pan while zoomed; at 1x the pan is
    // reset. A double-tap toggles between 1x and 2.5x.
    var pan by remember { mutableStateOf(Offset.Zero) }
    return this
        .pointerInput(Unit) {
            detectTransformGestures { _, panChange, zoomChange, _ ->
                val current = scale()
                // Zoom is clamped to 1x..4x. For example, 3.5 times a pinch of 1.5 gives 5.25,
                // which is stored as 4.
                val next = (current * zoomChange).coerceIn(1f, 4f)
                onScaleChange(next)
                // Pan only accumulates while zoomed. Returning to 1x recentres the image.
                pan = if (next > 1f) pan + panChange else Offset.Zero
            }
        }
        .pointerInput(Unit) {
            detectTapGestures(
                onDoubleTap = {
                    if (scale() > 1f) {
                        onScaleChange(1f)
                        pan = Offset.Zero
                    } else {
                        onScaleChange(2.5f)
                    }
                },
            )
        }
        .graphicsLayer {
            // Scale and pan are applied as layer transforms, so layout size is unchanged and
            // clipToBounds on the parent trims the overflow.
            scaleX = scale()
            scaleY = scale()
            translationX = pan.x
            translationY = pan.y
        }
}
