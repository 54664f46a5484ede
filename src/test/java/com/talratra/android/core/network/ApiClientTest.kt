package com.talratra.android.core.network

import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer().apply { start() }
    private val client = ApiClient(InMemoryCookieStore())
    private val url = server.url("/").toString().trimEnd('/')

    @After
    fun stop() = server.shutdown()

    @Test
    fun connectReadsTheOpenApiBaseAndTheTokenAndCookiesGoAlong() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"openapi":"/api/v2"}"""))
        assertTrue(client.connect("$url/").isSuccess)
        assertEquals("$url/api/v2/", client.baseUrl)
        client.accessToken = "tok"
        server.enqueue(MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/"))
        server.enqueue(MockResponse())
        repeat(2) { client.okHttpClient.newCall(Request.Builder().url("${client.baseUrl}x").build()).execute().close() }
        server.takeRequest()
        server.takeRequest()
        val second = server.takeRequest()
        assertEquals("Bearer tok", second.getHeader("Authorization"))
        assertEquals("sid=abc", second.getHeader("Cookie"))
    }

    @Test
    fun aServerWithoutWellKnownGetsV1AndANewServerDropsTokenAndCookies() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(404))
        assertTrue(client.connect(url).isSuccess)
        assertEquals("$url/v1/", client.baseUrl)
        client.accessToken = "tok"
        server.enqueue(MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/"))
        client.okHttpClient.newCall(Request.Builder().url("${client.baseUrl}x").build()).execute().close()
        server.enqueue(MockResponse().setBody("{}"))
        assertTrue(client.connect(url).isSuccess)
        assertNull(client.accessToken)
        server.enqueue(MockResponse())
        client.okHttpClient.newCall(Request.Builder().url("${client.baseUrl}y").build()).execute().close()
        repeat(3) { server.takeRequest() }
        assertNull(server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun anUnreachableServerFailsAndKeepsThePreviousOne() = runBlocking {
        server.enqueue(MockResponse().setBody("{}"))
        client.connect(url)
        val dead = MockWebServer().apply { start() }
        val deadUrl = dead.url("/").toString()
        dead.shutdown()
        assertTrue(client.connect(deadUrl).isFailure)
        assertEquals(url, client.serverUrl)
    }
}
