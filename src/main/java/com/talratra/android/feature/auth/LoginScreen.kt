/*
 * Draws the login form as a scrollable column. Its fields read from LoginViewModel's state flow
 * and send each edit back through the view model, so what appears on screen always comes back from
 * the view model. The server name flow sets the header text and whether a server chip with a
 * change-server button appears. A captcha row shows only when the state asks for one. It turns the
 * base64 image text into a bitmap, and tapping the image requests a new captcha. The login button
 * calls one of two view-model methods depending on whether a captcha id exists. When the screen
 * enters composition, an effect resets the view model and then listens for its events, calling
 * onLoginSuccess when a LoginSuccess event arrives.
 */
package com.talratra.android.feature.auth

import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.hilt.navigation.compose.hiltViewModel
import com.talratra.android.core.theme.CuiTokens
import com.talratra.android.R

// 输入框圆角
private val LoginFieldShape = RoundedCornerShape(CuiTokens.Radius.md)

// 输入框配色：表面色背景、无下划线，焦点时主色、错误时错误色提示
@Composable
private fun loginFieldColors() = TextFieldDefaults.colors(
    focusedContainerColor = MaterialTheme.colorScheme.surface,
    unfocusedContainerColor = MaterialTheme.colorScheme.surface,
    errorContainerColor = MaterialTheme.colorScheme.surface,
    cursorColor = MaterialTheme.colorScheme.primary,
    focusedIndicatorColor = Color.Transparent,
    unfocusedIndicatorColor = Color.Transparent,
    disabledIndicatorColor = Color.Transparent,
    errorIndicatorColor = Color.Transparent,
    focusedLabelColor = MaterialTheme.colorScheme.primary,
    unfocusedLabelColor = MaterialTheme.colorScheme.onSurface,
    errorLabelColor = MaterialTheme.colorScheme.error,
)

/**
 * Passing null for onChangeServer hides the change-server button even when a server is shown. The
 * default view model comes from hiltViewModel, so it belongs to the nearest ViewModelStoreOwner
 * and not to this composable.
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onChangeServer: (() -> Unit)? = null,
    viewModel: LoginViewModel = hiltViewModel(),
) {
    // collectAsState keeps a subscription while the screen is composed, and each new LoginState
    // recomposes every field below.
    val state by viewModel.state.collectAsState()
    // A null server name does two things: the header shows the fallback title and the server chip
    // is not drawn.
    val serverName by viewModel.serverName.collectAsState()
    // 密码明文切换（眼睛按钮）
    var passwordVisible by remember { mutableStateOf(false) }

    // The status bar, navigation bar and keyboard padding come before verticalScroll, so the
    // scrolling area ends above the keyboard and the lower fields can still be scrolled into view
    // while typing.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()   // 避免内容被状态栏顶住
            .navigationBarsPadding() // 避免内容被导航条顶住
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = CuiTokens.Space.s8),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 标题
        Text(
            text = stringResource(R.string.title_login),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(CuiTokens.Space.s3))

        // 应用 Logo
        Image(
            painter = painterResource(R.drawable.ic_login_logo),
            contentDescription = "Yao",
            modifier = Modifier.size(CuiTokens.Size.logo),
        )
        Spacer(Modifier.height(CuiTokens.Space.s2))
        // The header falls back to "Yao Agents" only while serverName is null.
        Text(
            text = serverName ?: "Yao Agents",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(CuiTokens.Size.logoGap))

        // 已连接的服务器徽标，可切换服务器
        serverName?.let { name ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = CuiTokens.Size.fieldMax)
                    .testTag("login_server_chip"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) gives the label all the width the button does not use, so a long
                // server name wraps instead of pushing the button off the row.
                Text(
                    text = stringResource(R.string.login_connected_to) + " · " + name,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The button is drawn only when the caller supplied a callback to run.
                if (onChangeServer != null) {
                    TextButton(onClick = onChangeServer) {
                        Text(stringResource(R.string.login_change_server))
                    }
                }
            }
        }
        Spacer(Modifier.height(CuiTokens.Space.s5))

        // 用户名输入
        TextField(
            value = state.username,
            onValueChange = viewModel::onUsernameChange,
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = CuiTokens.Size.fieldMax)
                .testTag("email_input"),
            label = { Text(stringResource(R.string.label_email)) },
            singleLine = true,
            shape = LoginFieldShape,
            colors = loginFieldColors(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
            ),
        )

        Spacer(Modifier.height(CuiTokens.Space.s4))

        // 密码输入（尾部图标切换明文）
        TextField(
            value = state.password,
            onValueChange = viewModel::onPasswordChange,
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = CuiTokens.Size.fieldMax)
                .testTag("password_input"),
            label = { Text(stringResource(R.string.label_password)) },
            singleLine = true,
            shape = LoginFieldShape,
            colors = loginFieldColors(),
            visualTransformation = if (passwordVisible) {
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            trailingIcon = {
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    Icon(
                        imageVector = if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = stringResource(
                            if (passwordVisible) R.string.cd_hide_password else R.string.cd_show_password,
                        ),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next,
            ),
        )

        // This spacer stays in place when the captcha row is hidden, so the gap above the error or
        // button does not change.
        Spacer(Modifier.height(CuiTokens.Space.s3))

        // 验证码输入（服务器要求时才显示）
        if (state.showCaptcha) CaptchaField(state = state, viewModel = viewModel)

        Spacer(Modifier.height(CuiTokens.Space.s4))

        // 错误展示
        state.error?.let { e ->
            Text(
                text = e,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            // The spacer sits inside let, so no extra gap appears when there is no error.
            Spacer(Modifier.height(CuiTokens.Space.s2))
        }

        // 登录按钮
        Button(
            onClick = { if (state.captchaId != null) viewModel.loginWithCaptcha() else viewModel.login() },
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = CuiTokens.Size.fieldMax)
                .height(CuiTokens.Size.buttonHeight)
                .testTag("login_button"),
            enabled = !state.isLoading && state.username.isNotBlank() && state.password.isNotBlank(),
        ) {
            // The spinner replaces the label while the request runs. The same isLoading flag
            // disables the button, so repeat taps have no effect.
            if (state.isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(CuiTokens.Icon.md), strokeWidth = CuiTokens.Size.stroke)
            } else {
                Text(stringResource(R.string.btn_verify_login))
            }
        }

        // 监听登录成功事件，通知导航层跳转（进入页先重置状态）
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) starts again each time this screen enters composition, so the
            // reset runs before any event is collected on every visit. It is cancelled when the
            // screen leaves.
            viewModel.resetForEntry()
            // collect suspends for the life of the effect and runs once for each event the flow
            // delivers.
            viewModel.events.collect { ev ->
                if (ev is LoginEvent.LoginSuccess) {
                    // This logs at warning level on each success event received.
                    Log.w("YAO","=== LoginScreen received LoginSuccess event ===")
                    // Only LoginSuccess triggers navigation. Other event types are ignored here.
                    onLoginSuccess()
                }
            }
        }
    }
}

// 验证码区域：输入框 + 验证码图片（点击刷新）
@Composable
private fun CaptchaField(state: LoginState, viewModel: LoginViewModel) {
    // base64 → Bitmap（仅在 captchaImage 变化时解码）
    val bitmap = remember(state.captchaImage) {
        // remember is keyed on captchaImage, so decoding runs only when the string changes. A null
        // image gives a null bitmap, and the spinner is shown instead.
        state.captchaImage?.let { b64 ->
            try {
                // A data-URI prefix is removed first. For example,
                // "data:image/png;base64,<payload>" becomes "<payload>". Text with no comma is
                // passed through as it is.
                val clean = if (b64.contains(",")) b64.substringAfter(",") else b64
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch below turns into null.
                val bytes = Base64.decode(clean, Base64.DEFAULT)
                // decodeByteArray returns null when the bytes are not a decodable image, so the
                // result can be null without any exception.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            } catch (_: Exception) {
                // Any decoding error ends up in the same null result as a missing image, so the
                // placeholder spinner is shown instead of the screen crashing.
                null
            }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = CuiTokens.Size.fieldMax),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text field take whatever width is left beside the fixed-size image
        // slot.
        TextField(
            value = state.captchaText,
            onValueChange = viewModel::onCaptchaChange,
            modifier = Modifier
                .weight(1f)
                .testTag("captcha_input"),
            label = { Text(stringResource(R.string.label_captcha)) },
            singleLine = true,
            shape = LoginFieldShape,
            colors = loginFieldColors(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { viewModel.loginWithCaptcha() }),
        )
        // CuiTokens.Size.hug is used here as the horizontal gap between the field and the image.
        Spacer(Modifier.width(CuiTokens.Size.hug))
        if (bitmap != null) {
            // Tapping the image calls loadCaptcha. When a new captchaImage string arrives, it
            // changes the remember key and the new image is decoded.
            Image(
                bitmap = bitmap,
                contentDescription = stringResource(R.string.label_captcha),
                modifier = Modifier
                    .width(CuiTokens.Size.captchaW)
                    .height(CuiTokens.Size.captchaH)
                    .clickable { viewModel.loadCaptcha() },
                contentScale = ContentScale.Fit,
            )
        } else {
            // 未加载到验证码：显示加载指示
            Box(
                modifier = Modifier
                    .width(CuiTokens.Size.captchaW)
                    .height(CuiTokens.Size.captchaH),
                contentAlignment = Alignment.Center,
            ) {
                // The placeholder box has the same captcha width and height as the image, so the
                // row does not shift when the image finishes loading.
                CircularProgressIndicator(modifier = Modifier.size(CuiTokens.Icon.sm), strokeWidth = CuiTokens.Size.stroke)
            }
        }
    }
}
