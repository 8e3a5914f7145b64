/*
 * Runs a hands-free voice loop and a live card feed for a paired phone, and publishes everything
 * the UI draws through StateFlows. A conversation turn records, beeps, transcribes through
 * api.listen and filters out noise and control phrases. It then asks the server through api.turn,
 * polls api.job and speaks the reply, asking again once after an unlock when the reply needs one.
 * Separately, watchCards polls card events, merges them into cards and queues announcements. The
 * announcer speaks those only while no conversation holds running. The coroutine code all runs on
 * one main-thread scope, so the plain counters and queues are mutated on that thread.
 */
package ca.galbetra.stuart

import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VoiceEngine(private val app: Application) {

    companion object {
        /**
         * These are milliseconds, compared against SystemClock.elapsedRealtime differences in
         * record and ask.
         */
        const val SILENCE_MS  = 1400L   // pause this long and I send it
        const val GIVE_UP_MS  = 180_000L
        const val MAX_TURN_MS = 60_000L
        const val NOISE_CHECK_MS = 400L
        /**
         * Floors on the 0..1 scale that record gets by dividing the recorder's peak by 32768. The
         * live bars scale with room noise, so these floors apply only in a quiet room.
         */
        const val START_MIN = 0.04f       // amplitude needed to start counting as speech
        const val STOP_MIN  = 0.025f      // below this (and near the sampled noise) is silence
        const val MIC_SETTLE_MS = 300L    // give the mic a beat after it opens
        const val MIC_READY_MAX_MS = 1500L
        const val IDLE_STOP_MS = 20_000L  // stop listening after this long of quiet
        const val MIN_SPEECH_MS = 150L    // less voiced time than this is just noise
        const val IDLE_STATUS = "Tap the orb, then just talk. Say \"goodbye\" to stop."

        // Ignore noise the transcriber turns into stock phrases.
        val NOISE_WORDS = Regex(
            """^(?:thank you|thanks|thanks for watching|thank you for watching|you|uh|um|hmm|mm|oh)[.!?]*$""",
            RegexOption.IGNORE_CASE,
        )
        // The phrases I wait for. Each is only a phrase followed by name and punctuation,
        // so saying "bye" inside a real request can never hang up.
        val GOODBYE = Regex(
            """^(?:ok(?:ay)?[, ]+)?(?:(?:goodbye|good-bye|bye(?:[- ]bye)?|good night|that'?s all|stop listening|i'?m done)(?:,? stuart)?[.!,]?\s*)+$""",
            RegexOption.IGNORE_CASE,
        )
        /**
         * It must match the whole transcript: "Start over." resets, while "start over with the
         * list" goes to the server as a question.
         */
        val NEW_CONV = Regex("""^(?:new conversation|start over|new topic)[.!]?$""", RegexOption.IGNORE_CASE)

        /** What to hand the TTS engine: no URLs, no markup. */
        fun speakable(text: String): String {
            // URLs go first while their characters are intact, then markup symbols, then bracketed
            // text is unwrapped and whitespace collapsed. For example, "**Done** [here]" becomes
            // "Done [here]" and then "Done here".
            var t = text
            t = t.replace(Regex("""https?://\S+"""), "")
            t = t.replace(Regex("""[*_`#>|~]"""), "")
            t = t.replace(Regex("""\[([^\]]+)\]"""), "$1")
            t = t.replace(Regex("""\s+"""), " ")
            return t.trim()
        }

        // Audio attributes for the assistant's voice.
        val ASSISTANT_AUDIO = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }

    val store = Store(app)
    internal val api = Api(store)
    /**
     * SupervisorJob keeps one failed child, such as the card watcher, from cancelling the others.
     * Main.immediate runs launched code on the main thread, at once when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal val local = LocalVoice(app)                 // on-device fallback voice

    private val _phase = MutableStateFlow(Phase.Idle)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    private val _status = MutableStateFlow(IDLE_STATUS)
    val status: StateFlow<String> = _status.asStateFlow()

    private val _level = MutableStateFlow(0f)           // 0..1, drives the orb
    val level: StateFlow<Float> = _level.asStateFlow()

    private val _lines = MutableStateFlow<List<Line>>(emptyList())
    val lines: StateFlow<List<Line>> = _lines.asStateFlow()

    /**
     * Starts from whether the store holds a token, turns false whenever NotPaired is caught, and
     * turns true again only after a successful pair.
     */
    internal val _paired = MutableStateFlow(store.token != null)
    val paired: StateFlow<Boolean> = _paired.asStateFlow()

    // Live cards from the server.
    private val _cards = MutableStateFlow<List<Card>>(emptyList())
    val cards: StateFlow<List<Card>> = _cards.asStateFlow()

    /**
     * Read by nextEvents so each poll asks only for later events. Within one watch it never
     * moves backwards.
     */
    internal var cardSeq = 0            // newest card event seq we have seen
    /**
     * An announcement whose announceSeq is at or below this is not queued again, so a card the
     * server resends is not read twice.
     */
    private var announcedSeq = 0            // newest announcement seq spoken
    private val announcements = ArrayDeque<String>()
    /**
     * Never cleared here, so a dismissed card stays hidden for the life of the engine even when
     * updates for it arrive.
     */
    private val dismissed = mutableSetOf<String>()  // card ids hidden this session
    private var watcher: Job? = null

    private val keyguard = app.getSystemService(KeyguardManager::class.java)
    /**
     * Read once at construction and stale until refreshLock runs, which conversation does before
     * each turn and before each ask.
     */
    private val _locked = MutableStateFlow(keyguard.isKeyguardLocked)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    private var running: Job? = null
    /**
     * A finished or cancelled job counts as inactive, so start works again without stop having
     * been called.
     */
    val active get() = running?.isActive == true

    /** Start the card loop. Idempotent. */
    fun watchCards() {
        if (watcher?.isActive == true) return
        if (!_paired.value) return
        watcher = scope.launch {
            try {
                // The first fetch only sets a baseline. Both counters jump to its seq, so cards
                // already on the server appear without being announced.
                val first = withContext(Dispatchers.IO) { firstEvents() }
                announcedSeq = first.seq; cardSeq = first.seq
                takeCards(first.cards, speak = false)            // the first snapshot is not news
                // The announcer is a child of watcher, so unwatchCards stops announcements too.
                launch { watchCardsAnnouncer() }
                while (true) {
                    try {
                        val r = withContext(Dispatchers.IO) { nextEvents() }
                        cardSeq = maxOf(cardSeq, r.seq)
                        takeCards(r.cards, speak = true)
                    } catch (e: IOException) {
                        // A network error waits 3 s and retries from the same cursor. NotPaired, and
                        // any other failure, ends the loop for good.
                        if (e is NotPaired) throw e
                        delay(3000)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling from unwatchCards ends the coroutine instead of
                // falling into the catch-all below.
                throw e
            } catch (_: NotPaired) {
                _paired.value = false
            } catch (_: Exception) {
            } finally {
                // The announcer would otherwise keep watcher active, and watchCards would start no
                // new one.
                coroutineContext.cancelChildren()
            }
        }
    }

    fun unwatchCards() { watcher?.cancel(); watcher = null }

    private fun takeCards(incoming: List<Card>, speak: Boolean) {
        // Existing cards go in first and incoming ones overwrite them by id, so updates replace
        // and new ids are added. Sorting by seq, reversed, puts the newest first.
        val byId = LinkedHashMap<String, Card>()
        _cards.value.forEach { byId[it.id] = it }
        for (card in incoming) {
            if (card.id !in dismissed) byId[card.id] = card
            // Only live events queue speech, and only with a newer seq. For example, with
            // announcedSeq at 4, events carrying 5 and then 3 queue only the first.
            if (speak && card.announce.isNotEmpty() && card.announceSeq > announcedSeq) {
                announcedSeq = card.announceSeq
                announcements.addLast(card.announce)
            }
        }
        _cards.value = byId.values.sortedWith(CardSeqComparator().reversed())
    }

    /** Hide a card for this session. */
    fun dismissCard(id: String) {
        // Recording the id makes takeCards skip later updates for it, and the filter removes the
        // card from the current list at once.
        dismissed.add(id)
        _cards.value = _cards.value.filter { it.id != id }
    }

    /** Press one of a card's own buttons. Refused behind the lock screen. */
    fun press(card: Card, op: Op, confirmed: Boolean, done: (String?) -> Unit) {
        // Refused synchronously. Otherwise done runs on the main thread with null on success or
        // the text to show.
        if (_locked.value) { done("Unlock the phone first."); return }
        scope.launch { pressAndReport(done, card, op, confirmed) }
    }

    // Read out alerts while the phone sits there, without talking over a conversation.
    internal suspend fun announcer() {
        // Checks every 1.5 s. It skips while the queue is empty, while running is active, or while
        // the phone is locked.
        while (true) {
            delay(1500)
            if (announcements.isEmpty() || active || _locked.value) continue
            // Holding the job in running makes active true, so start refuses to open the mic
            // during an announcement, and stop cancels it.
            running = scope.launch {
                try { speakAnnouncements() } finally { set(Phase.Idle) }
            }
        }
    }

    private suspend fun speakAnnouncements() {
        if (announcements.isEmpty()) return
        // Everything queued becomes one utterance. The queue is cleared before speaking, so items
        // arriving meanwhile wait for the next round.
        val text = announcements.joinToString(" ")
        announcements.clear()
        sayText(text)
    }

    /** Re-read the lock state. */
    fun refreshLock() {
        _locked.value = keyguard.isKeyguardLocked
    }

    // Something that can get the phone past the lock screen.
    var unlocker: (((Boolean) -> Unit) -> Unit)? = null

    @Volatile var unlocking = false ; private set

    private suspend fun unlock(): Boolean {
        // With no unlocker registered this reports false at once, which conversation treats as
        // declined.
        val ask = unlocker ?: return false
        unlocking = true
        try {
            // The isActive check ignores a callback that arrives after cancellation or a second
            // time, since resuming twice would throw.
            return suspendCancellableCoroutine { cont ->
                ask(UnlockCallback(cont))
            }
        } finally {
            unlocking = false   // however we got here, never stay stuck
        }
    }

    fun start() {
        if (active || !_paired.value) return
        running = scope.launch { conversation() }
    }

    fun stop() {
        // The UI is reset at once rather than waiting for the cancelled coroutine's finally block,
        // which resets phase and level again.
        running?.cancel(); running = null
        _phase.value = Phase.Idle
        _level.value = 0f
        _status.value = IDLE_STATUS
    }

    fun toggle() = if (active) stop() else start()

    fun newConversation() {
        if (_locked.value) return       // nothing behind the lock changes anything
        store.conversation(fresh = true)
        note("New conversation")
    }

    fun pair(code: String, label: String, done: (String?) -> Unit) {
        scope.launch {
            // A null error means pairing succeeded; only then does paired flip. done runs on the
            // main thread either way.
            val error = withContext(Dispatchers.IO) { pairError(code, label) }
            if (error == null) _paired.value = true
            done(error)
        }
    }

    fun unpair() {
        if (_locked.value) return       // don't unpair a stranger's phone from the lock screen
        stop()
        store.token = null
        _paired.value = false
        _lines.value = emptyList()
    }

    // ---- internals ----

    private fun set(phase: Phase, status: String? = null) {
        // A given status overrides the phase's default text. ask writes _status directly instead,
        // so the phase stays Thinking while the timer text changes.
        _phase.value = phase
        _status.value = status ?: when (phase) {
            Phase.Idle -> IDLE_STATUS
            Phase.Warming -> "Getting the mic ready…"
            Phase.Listening -> "Go ahead. I'll send it when you pause."
            Phase.Hearing -> "Listening…"
            Phase.Heard -> "Got it."
            Phase.Thinking -> "Thinking…"
            Phase.Speaking -> "Speaking…"
        }
    }

    /**
     * Each line is stamped with the lock state at the moment it is added, and only the newest 60
     * are kept: a 61st drops the oldest.
     */
    private fun add(line: Line) { _lines.value = (_lines.value + line.copy(fromLock = _locked.value)).takeLast(60) }
    private fun note(text: String) { add(Line(Who.Note, text)) }

    private suspend fun conversation() {
        try {
            while (true) {
                refreshLock()
                if (!_locked.value) speakAnnouncements()   // only while you're actually there
                // Null means record reached IDLE_STOP_MS without speech, which ends the whole
                // conversation, not just the turn.
                val clip = record() ?: run {
                    note("Stopped listening after a quiet while.")
                    return
                }
                set(Phase.Heard)
                beep()  // the mic is closed, so this cannot be transcribed

                val heard = withContext(Dispatchers.IO) { api.listen(clip.bytes, "audio/ogg") }.trim()
                // Under 400 ms of voiced time, a transcript that is only a filler such as "Thank
                // you." is dropped. The same words spoken for longer go through.
                if (clip.voicedMs < NOISE_CHECK_MS && NOISE_WORDS.matches(heard)) continue
                if (heard.isEmpty()) continue

                // The user's words are shown before the control phrases are checked, so a goodbye
                // also appears in the transcript.
                add(Line(Who.Me, heard))

                if (GOODBYE.matches(heard)) { sayText("Okay, talk later."); return }
                if (NEW_CONV.matches(heard)) {
                    store.conversation(fresh = true, locked = _locked.value); note("New conversation")
                    sayText("Okay, starting fresh.")
                    continue
                }

                // Read again because the lock may have changed while recording and transcribing.
                refreshLock()
                val locked = _locked.value
                val reply = ask(heard, locked)

                add(Line(Who.Stuart, reply.say, reply.show, failed = reply.failed))
                speak(reply)

                // A reply that needs your eyes: get the phone up, ask again, once.
                if (reply.needsUnlock) {
                    // At most one retry per request, and it is always sent as unlocked.
                    val unlocked = unlock()
                    if (unlocked) {
                        refreshLock()
                        val retry = ask(heard, locked = false)
                        add(Line(Who.Stuart, retry.say, retry.show, failed = retry.failed))
                        speak(retry)
                    } else {
                        // They declined, or the prompt lapsed.
                        sayText("Okay, I'll leave it.")
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e  // user tapped stop: silence is right
        } catch (_: NotPaired) {
            // Ends the loop, and start refuses until the phone is paired again.
            _paired.value = false
            note("This phone isn't paired any more.")
        } catch (_: IOException) {
            note("I couldn't reach the server. Check your connection.")
        } catch (e: Exception) {
            note("Something went wrong: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            // Runs on every exit, including stop, goodbye and idle timeout, so the orb is zeroed
            // and the phase returns to Idle.
            _level.value = 0f
            set(Phase.Idle)
        }
    }

    /**
     * Record until the user pauses, and report how much of the clip was actually speech.
     *
     * Compressed audio has no per-frame amplitude, so this reads the recorder's own meter,
     * judging silence against a baseline read from the room.
     */
    private suspend fun record(): Clip? {
        // The same cache name is reused every turn, so it is deleted first to avoid reading back
        // an earlier clip.
        val out = File(app.cacheDir, "clip.ogg")
        out.delete()
        val rec = MediaRecorder(app)
        try {
            // Mono Opus in Ogg, 16 kHz at 24 kbps, matching the "audio/ogg" type conversation
            // sends with it.
            rec.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            rec.setOutputFormat(MediaRecorder.OutputFormat.OGG)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
            rec.setAudioChannels(1)
            rec.setAudioSamplingRate(16000)
            rec.setAudioEncodingBitRate(24000)
            rec.setOutputFile(out.path)
            rec.prepare()
            rec.start()
            set(Phase.Warming)
            // Nothing is heard until the mic has opened and settled.
            val opened = SystemClock.elapsedRealtime()
            var ready = false

            var readyAt = opened                  // when we started (or restarted) listening
            var speechAt = 0L                     // when the words started
            var loudSince = 0L
            var quietSince = 0L
            var speechMs = 0L
            var last = 0L
            // Until this adapts, the floors rule: start = max(0.035, 0.04) = 0.04 and stop =
            // max(0.02, 0.025) = 0.025.
            var noise = 0.01f                     // the room, measured before speech starts

            delay(50)
            while (true) {
                val now = SystemClock.elapsedRealtime()
                // Uses the real time since the previous poll, so voiced time stays right when
                // delays run long. The first poll assumes the initial 50 ms wait.
                val elapsed = if (last == 0L) 50L else now - last
                last = now
                // getMaxAmplitude reports the peak since the previous call, so each poll sees the
                // loudest moment of its own window.
                val amp = rec.maxAmplitude / 32768f
                // Half the old level and half the new one. With the level at 0.4 and amp at 0.2,
                // the target is min(1, 0.6) = 0.6 and the new level is 0.5.
                _level.value = _level.value * 0.5f + minOf(1f, amp * 3f) * 0.5f

                if (!ready) {
                    // Reads as (nonzero peak and settled) or timed out. A mic reporting sound at
                    // 320 ms is ready then; one stuck at zero is accepted at 1500 ms anyway.
                    if (amp > 0f && now - opened >= MIC_SETTLE_MS || now - opened >= MIC_READY_MAX_MS) {
                        ready = true
                        readyAt = now
                        set(Phase.Listening)
                    }
                    delay(50)
                    continue
                }

                // A word has to rise well above the room and stay there for 120ms to count.
                val start = max(noise * 3.5f, START_MIN)
                val stop = max(noise * 2f, STOP_MIN)

                if (speechAt == 0L) {
                    // Moves 3% toward each quiet reading, and only before speech begins, so
                    // talking never raises the baseline.
                    if (amp < start) noise = noise * 0.97f + amp * 0.03f
                    if (amp > start) {
                        if (loudSince == 0L) loudSince = now
                        // Speech is dated from when the loudness began, and the confirmation span
                        // already counts as voiced.
                        if (now - loudSince > 120) {
                            speechAt = loudSince
                            speechMs = now - loudSince
                            quietSince = 0L
                            set(Phase.Hearing)
                        }
                    } else loudSince = 0L
                    // Only waiting time counts toward the idle limit. readyAt restarts whenever a
                    // too-short burst is discarded.
                    if (speechAt == 0L && now - readyAt > IDLE_STOP_MS) return null
                } else {
                    // Only time above the stop bar counts as voiced.
                    if (amp > stop) { speechMs += elapsed; quietSince = 0L } else if (quietSince == 0L) { quietSince = now }
                    // Ends after SILENCE_MS of continuous quiet, or MAX_TURN_MS after speech began
                    // even if the user is still talking.
                    val paused = (quietSince != 0L && now - quietSince > SILENCE_MS) || (now - speechAt > MAX_TURN_MS)
                    if (paused) {
                        // Too little voiced time is noise: reset and keep listening.
                        if (speechMs < MIN_SPEECH_MS) {
                            // The speech tracking resets but noise keeps its value. The recorder
                            // keeps running, so the final clip still holds the discarded sound.
                            speechAt = 0L; loudSince = 0L; quietSince = 0L; speechMs = 0L
                            readyAt = now
                            set(Phase.Listening)
                            delay(50)
                            continue
                        }
                        break
                    }
                }
                delay(50)
            }
            // stop can throw when too little was recorded; the file is read anyway.
            try { rec.stop() } catch (_: RuntimeException) {}
            val audio = withContext(Dispatchers.IO) { readRecordBytes(out) }
            return Clip(audio, speechMs)
        } finally {
            // Runs on every exit, including cancellation and the idle null return, so the recorder
            // is released and the clip file removed.
            try { rec.release() } catch (_: Exception) {}
            out.delete()
            _level.value = 0f
        }
    }

    private fun beep() {
        // Short acknowledgement tone once the clip is captured.
        try {
            // Volume 35 on a 0..100 scale. Release is deferred on the engine scope so the 150 ms
            // tone finishes without holding up transcription.
            val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 35)
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 150)
            scope.launch { releaseTone(tone) }
        } catch (_: Exception) {}
    }

    /** Start a question and wait for its answer, showing elapsed time if a job takes a while. */
    private suspend fun ask(text: String, locked: Boolean): Reply {
        set(Phase.Thinking)
        val t0 = SystemClock.elapsedRealtime()
        // Beginning after one second, this rewrites the status with whole elapsed seconds, for
        // example "Thinking… 3s", until finally cancels it.
        val beat = scope.launch {
            delay(1000)
            while (true) {
                _status.value = "Thinking… ${(SystemClock.elapsedRealtime() - t0) / 1000}s"
                delay(1000)
            }
        }
        try {
            val t = withContext(Dispatchers.IO) { api.turn(text, store.conversation(locked = locked), locked) }
            // With no job, the server's text is returned marked failed and with no parts, so speak
            // voices it through sayText.
            val job = t.job ?: return Reply(t.say ?: "", "", true, null, emptyList())

            // The phone is locked but the server can't handle a locked turn: say so rather than wait.
            if (locked && !t.lockAware) {
                return Reply(
                    "The server can't tell it's locked yet. Unlock your phone and ask again.",
                    "", true, null, emptyList(),
                )
            }
            while (true) {
                // Counts from t0, so the initial turn request is included in the limit.
                if (SystemClock.elapsedRealtime() - t0 >= GIVE_UP_MS)
                    return Reply("That took too long. Please ask again.", "", true, null, emptyList())
                try {
                    // Only I/O errors other than NotPaired wait a second before retrying. A result
                    // that is not done is polled again straight away.
                    val r = withContext(Dispatchers.IO) { api.job(job) }
                    if (r.done) return Reply(r.say, r.show, r.failed, job, r.parts, r.needsUnlock)
                } catch (e: IOException) {
                    if (e is NotPaired) throw e
                    delay(1000)
                }
            }
        } finally {
            beat.cancel()
        }
    }

    /** Speak a reply, preferring the server's own voice. */
    private suspend fun speak(reply: Reply) {
        set(Phase.Speaking)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Transient focus that lets other audio duck. The same request object is abandoned in
        // finally, even when speech is cancelled.
        val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(ASSISTANT_AUDIO).build()
        audio.requestAudioFocus(focus)
        try {
            val job = reply.job
            // Server audio needs both a job id and a nonempty part list. Otherwise the text goes
            // to sayText, which leaves the phase as it is.
            if (job != null && reply.parts.isNotEmpty()) {
                playParts(reply.parts, job)
            } else {
                sayText(reply.say, alreadySpeaking = true)
            }
        } finally {
            audio.abandonAudioFocusRequest(focus)
        }
    }

    // Fetch the next segment while the current one plays, so a multi-part reply is gapless.
    private suspend fun playParts(job: String, parts: List<String>) {
        // supervisorScope keeps a failed fetch from cancelling the other fetch or the caller, so
        // its exception surfaces only through await.
        supervisorScope {
            // With parts A, B and C: fetch A; await A, start B, play A; await B, start C, play B;
            // await C, play C.
            var next = async(Dispatchers.IO) { firstAudio(job) }
            for (i in parts.indices) {
                val played = try {
                    next.await()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null  // a failed segment is skipped rather than stopping the reply
                }
                if (i + 1 < parts.size) next = async(Dispatchers.IO) { nextAudio(job, i) }
                if (played != null) playMp3(played)
            }
        }
    }

    /** Speak arbitrary text (errors, goodbye, on-device fallback). */
    private suspend fun sayText(text: String, alreadySpeaking: Boolean = false) {
        if (!alreadySpeaking) set(Phase.Speaking)
        val clean = speakable(text)
        // Text that is all markup or links cleans to nothing, and the method returns without
        // sound.
        if (clean.isEmpty()) return
        try {
            val mp3 = withContext(Dispatchers.IO) { api.speak(clean) }
            playMp3(mp3)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            local.say(clean)  // fall back to the on-device voice
        }
    }

    // Plays one MP3 to completion, and always releases the player.
    internal suspend fun playMp3(bytes: ByteArray) {
        // A unique name per call keeps overlapping players from writing over each other's file.
        val file = File(app.cacheDir, "speech-${UUID.randomUUID()}.mp3")
        withContext(Dispatchers.IO) { writeMp3(file, bytes) }
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(ASSISTANT_AUDIO)
            player.setDataSource(file.path)
            suspendCancellableCoroutine<Unit> { cont ->
                player.setOnCompletionListener(CompletionListener(cont))
                // An error ends the wait with an IOException, so the caller can fall back.
                player.setOnErrorListener(ErrorListener(cont))
                player.setOnPreparedListener(PreparedListener)
                player.prepareAsync()
            }
        } finally {
            // Cancelling the suspended wait also lands here, so release stops any playback still
            // going.
            try { player.release() } catch (_: Exception) {}
            file.delete()
        }
    }
}
