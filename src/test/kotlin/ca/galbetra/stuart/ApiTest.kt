package ca.galbetra.stuart

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Api's handling of the server's error answers, against a server that answers as told. */
@RunWith(AndroidJUnit4::class)
class ApiTest {
    private var status = 200
    private var body = "{}"
    private val paths = mutableListOf<String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/") { ex ->
            paths += ex.requestURI.toString().substringAfter("/api/")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val api = Api(Store(ApplicationProvider.getApplicationContext()))

    private fun answer(code: Int, json: String) { status = code; body = json }

    @Before
    fun pointAtServer() { System.setProperty("stuart.base", "http://127.0.0.1:${http.address.port}/api/") }

    @After
    fun stop() = http.stop(0)

    @Test
    fun errorStatusesBecomeNotPairedOrApiError() {
        answer(401, "{}")
        assertThrows(NotPaired::class.java) { api.listen(ByteArray(1), "audio/ogg") }
        answer(500, """{"error":"boom"}""")
        val e = assertThrows(ApiError::class.java) { api.action("work-1", "merge", true) }
        assertEquals(500 to "boom", e.status to e.message)
        answer(502, "<html>")
        assertEquals("error 502", assertThrows(ApiError::class.java) { api.speak("hi") }.message)
    }

    @Test
    fun aBusyServerIsSaidNotThrown() {
        answer(429, "{}")
        val t = api.turn("hi", "1", false)
        assertNull(t.job)
        assertEquals("Hang on, I'm still working on the last thing.", t.say)
        answer(429, """{"say":"One thing at a time."}""")
        assertEquals("One thing at a time.", api.turn("hi", "1", false).say)
    }

    @Test
    fun pairReportsEachFailureAsText() {
        answer(403, """{"error":"That code has expired."}""")
        assertEquals("That code has expired.", api.pair("ab12", "phone"))
        answer(502, "oops")
        assertEquals("Pairing failed (502).", api.pair("ab12", "phone"))
        answer(200, "{}")
        assertEquals("The server didn't send a token.", api.pair("ab12", "phone"))
        http.stop(0)
        assertEquals("Couldn't reach the server.", api.pair("ab12", "phone"))
    }

    @Test
    fun eventsLongPollsOnlyAfterASeq() {
        answer(200, """{"seq":7,"cards":[]}""")
        assertEquals(7, api.events(null, true).seq)
        api.events(5, true)
        api.events(5, false)
        assertEquals(listOf("events", "events?since=5&wait=1", "events?since=5"), paths)
    }
}
