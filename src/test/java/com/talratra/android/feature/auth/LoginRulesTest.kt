/*
 * Tests LoginViewModel's captcha flow directly, without UI, against a YaoStubServer that asks for
 * a captcha on every login. The ApiClient is connected before the view model is built and is
 * shared with the AuthRepository, so a successful login leaves its access token on that client.
 * The view model finishes its work on the main looper, so each asynchronous step is followed by
 * settle, which idles the looper until a condition holds or ten seconds pass.
 */
package com.talratra.android.feature.auth

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.talratra.android.core.locale.LocaleManager
import com.talratra.android.core.network.ApiClient
import com.talratra.android.core.network.InMemoryCookieStore
import com.talratra.android.data.auth.AuthRepository
import com.talratra.android.data.local.ServerConfigStore
import com.talratra.android.data.local.SettingsStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.yao.YaoStubServer

@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {
    /**
     * setCaptchaAlways(true) makes the first login answer with a captcha demand even when the
     * credentials are correct.
     */
    private val server = YaoStubServer.start("admin@example.com", "secret").apply { setCaptchaAlways(true) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Connecting in the initializer means the client knows the server before the view model makes
     * its first call.
     */
    private val apiClient = ApiClient(InMemoryCookieStore()).also { runBlocking { it.connect(server.url()) } }
    private val vm = LoginViewModel(
        apiClient,
        AuthRepository(apiClient, ServerConfigStore(context), SettingsStore(context, LocaleManager())),
        context,
    )

    @After
    fun stop() = server.close()

    @Test
    fun aCaptchaMustBeFilledInAndAFailedTryBringsANewOne() {
        vm.onUsernameChange("admin@example.com")
        vm.onPasswordChange("secret")
        vm.login()
        // Waits for a captcha id rather than the error, since the id is what later steps compare
        // against and answer.
        settle { vm.state.value.captchaId != null }
        val first = vm.state.value
        assertTrue(first.showCaptcha)
        assertEquals("Captcha required", first.error)

        // With an empty captcha the view model refuses on its own; the error is set at once, so no
        // settle is needed.
        vm.loginWithCaptcha()
        assertEquals("Please enter the captcha", vm.state.value.error)

        vm.onCaptchaChange("nope")
        vm.loginWithCaptcha()
        // A wrong answer brings a new captcha, so a changed id marks the failed try as handled;
        // the typed text is cleared as well.
        settle { vm.state.value.captchaId != first.captchaId }
        assertTrue(vm.state.value.error!!.contains("the captcha is wrong"))
        assertEquals("", vm.state.value.captchaText)

        // The stub gives the answer for the current id, so this third try passes.
        vm.onCaptchaChange(server.captchaAnswer(vm.state.value.captchaId))
        vm.loginWithCaptcha()
        settle { vm.state.value.isSuccess }
        // The token shows that the shared client, not only the view model state, holds the
        // session.
        assertTrue(apiClient.accessToken!!.isNotBlank())
    }

    /**
     * Returns as soon as done holds; on timeout the final assertTrue fails the test.
     */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }
}
