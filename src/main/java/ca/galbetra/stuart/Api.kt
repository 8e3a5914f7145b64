/*
 * Wraps every call to the backend in a blocking HttpURLConnection request. Each public method
 * builds a connection with open, runs it through send, and most then pass the status to check,
 * which throws NotPaired on 401 and ApiError on any other code of 400 or more. pair works
 * differently: it returns error text instead of throwing, and saves the token from Set-Cookie into
 * the shared Store, which every later open reads. Replies are parsed with opt getters, so missing
 * fields become empty strings, zero or false rather than errors.
 */
package ca.galbetra.stuart

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Base address that Api puts in front of every request path. The system property stuart.base,
 * when set, points it at another server (such as the stand-in on this machine).
 */
val BASE_URL: String get() = System.getProperty("stuart.base") ?: "https://stuart.example/api/"

/**
 * Cookie name used both to send the token and to pick it out of the Set-Cookie headers in pair.
 */
private const val COOKIE = "stuart_voice"

/**
 * Client for the Stuart backend. Requests carry the voice token as a cookie;
 * 401 means not paired, other error codes surface as [ApiError].
 */
class Api(private val store: Store) {

    /**
     * The read timeout is 30 s by default; the long-poll calls raise it to 45 s and listen raises
     * it to 60 s.
     */
    private fun open(path: String, method: String, readTimeoutMs: Int = 30_000): HttpURLConnection =
        (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = readTimeoutMs
            setRequestProperty("X-Stuart", "1")
            // The cookie is added only when a token is stored, so requests made before pairing go
            // out without it.
            store.token?.let { setRequestProperty("Cookie", "$COOKIE=$it") }
        }

    private fun send(c: HttpURLConnection, body: ByteArray?, contentType: String?): Resp {
        try {
            if (body != null) {
                c.doOutput = true
                // Fixed-length streaming sends a Content-Length equal to the body size, so the
                // whole array must be written.
                c.setFixedLengthStreamingMode(body.size)
                contentType?.let { c.setRequestProperty("Content-Type", it) }
                c.outputStream.use { it.write(body) }
            }
            // For codes of 400 or more, HttpURLConnection throws from inputStream, so the error
            // stream is read instead; if it is null the data is an empty array.
            val code = c.responseCode
            val data = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() }
                ?: ByteArray(0)
            return Resp(code, data, c.headerFields)
        } finally {
            // Runs even when the write or read throws, so the IOException still reaches the caller
            // after the connection is released.
            c.disconnect()
        }
    }

    /**
     * Any parse failure, including an empty body, gives an empty object, so the later opt lookups
     * fall back to their defaults.
     */
    private fun json(data: ByteArray): JSONObject =
        try { JSONObject(String(data, Charsets.UTF_8)) } catch (e: Exception) { JSONObject() }

    private fun check(code: Int, data: ByteArray) {
        if (code == 401) throw NotPaired()
        // For example, a 500 with body {"error":"boom"} becomes ApiError(500, "boom"); a 500 whose
        // body is not JSON becomes "error 500".
        if (code >= 400) throw ApiError(code, json(data).optString("error", "error $code"))
    }

    /**
     * Claim the server's current pairing code; the token comes back in a Set-Cookie.
     * Returns null on success, or a human-readable error.
     */
    fun pair(code: String, label: String): String? {
        val c = open("pair", "POST")
        // The code is trimmed and upper-cased, so " ab12 " is sent as "AB12".
        val body = JSONObject().put("code", code.trim().uppercase()).put("label", label)
            .toString().toByteArray()
        val resp = try { send(c, body, "application/json") }
            catch (e: IOException) { return "Couldn't reach the server." }
        // A 401 also lands here and returns text; pair never calls check.
        if (resp.code != 200) return json(resp.data).optString("error", "Pairing failed (${resp.code}).")
        val cookie = resp.headers["Set-Cookie"]?.firstOrNull { it.startsWith("$COOKIE=") }
            ?: return "The server didn't send a token."
        // From "stuart_voice=abc; Path=/", this keeps "abc".
        store.token = cookie.substringAfter("$COOKIE=").substringBefore(";")
        return null
    }

    fun listen(clip: ByteArray, mime: String): String {
        val (code, data) = send(open("listen", "POST", readTimeoutMs = 60_000), clip, mime)
        check(code, data)
        // Returns an empty string when the reply has no "text" field.
        return json(data).optString("text", "")
    }

    fun turn(text: String, conversation: String, locked: Boolean): TurnStart {
        val body = JSONObject().put("text", text).put("conversation", conversation)
            .put("voice", true).put("locked", locked).toString().toByteArray()
        val (code, data) = send(open("turn", "POST"), body, "application/json")
        // A 429 is handled before check, so it returns a TurnStart with no job and a line to say
        // instead of throwing.
        if (code == 429) return TurnStart(null, json(data)
            .optString("say", "Hang on, I'm still working on the last thing."))
        check(code, data)
        val j = json(data)
        // If "job" is missing, optString gives an empty string, not null.
        return TurnStart(j.optString("job"), null, j.optBoolean("lock"))
    }

    // Long-poll the job's current state.
    fun job(id: String): JobResult {
        val c = open("job?id=${URLEncoder.encode(id, "UTF-8")}&wait=1", "GET", readTimeoutMs = 45_000)
        val (code, data) = send(c, null, null)
        check(code, data)
        val j = json(data)
        val parts = j.optJSONArray("parts")?.let { a ->
            (0 until a.length()).map { a.getString(it) }
        } ?: emptyList()
        return JobResult(
            done = j.optString("state") == "done", say = j.optString("say"),
            show = j.optString("show"), failed = j.optBoolean("failed"), parts = parts,
            needsUnlock = j.optBoolean("needsUnlock")
        )
    }

    // Fetch cards after the last seq seen, optionally long-polling. First call has no seq.
    fun events(since: Int?, wait: Boolean): Events {
        // The wait flag applies only when since is given: since=5 with wait gives
        // "events?since=5&wait=1", while a null since always gives "events".
        val path = if (since == null) "events" else "events?since=$since" + if (wait) "&wait=1" else ""
        val c = open(path, "GET", readTimeoutMs = 45_000)
        val (code, data) = send(c, null, null)
        check(code, data)
        val j = json(data)
        val cards = j.optJSONArray("cards")?.let { a ->
            (0 until a.length()).map { card(a.getJSONObject(it)) }
        } ?: emptyList()
        // seq is 0 if the reply has no "seq".
        return Events(seq = j.optInt("seq"), cards = cards)
    }

    private fun card(o: JSONObject): Card = Card(
        id = o.optString("id"), kind = o.optString("kind"), project = o.optString("project"),
        title = o.optString("title"), summary = o.optString("summary"),
        files = o.optString("files"), checks = o.optString("checks"), url = o.optString("url"),
        state = o.optString("state"), note = o.optString("note"), seq = o.optInt("seq"),
        ops = o.optJSONArray("ops")?.let { a ->
            (0 until a.length()).map { i ->
                val op = a.getJSONObject(i)
                Op(op.optString("op"), op.optString("label"), op.optString("style"), op.optBoolean("confirm"))
            }
        } ?: emptyList(),
        announce = o.optString("announce"), announceSeq = o.optInt("announceSeq")
    )

    // Act on a card.
    fun action(id: String, op: String, confirm: Boolean) {
        // Returns nothing; a failure shows up only as an exception from check.
        val body = JSONObject().put("id", id).put("op", op).put("confirm", confirm).toString().toByteArray()
        val (code, data) = send(open("action", "POST"), body, "application/json")
        check(code, data)
    }

    // Fetch a part's audio bytes.
    fun audio(job: String, index: Int): ByteArray {
        val (code, data) = send(
            open("audio?id=${URLEncoder.encode(job, "UTF-8")}&i=$index", "GET", readTimeoutMs = 30_000), null, null
        )
        check(code, data)
        return data
    }

    fun speak(text: String): ByteArray {
        val body = JSONObject().put("text", text).toString().toByteArray()
        val (code, data) = send(open("speak", "POST"), body, "application/json")
        check(code, data)
        // Returns the raw response body.
        return data
    }
}
