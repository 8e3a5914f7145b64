/*
 * Stand-in for the phone's microphone under Robolectric, whose MediaRecorder reports no level and
 * writes no file. A recording "hears" the next text handed to [Mic.hear]: the room's low hum, a
 * voiced level for a moment (longer for longer text), then the hum again; on stop the text is
 * written as the recorded clip, which the server stand-in's listen reads back. With nothing to
 * hear, the room just hums. Times follow Robolectric's clock.
 */
package stubs

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class Mic : ShadowMediaRecorder() {
    companion object {
        private const val HUM = 200
        private const val VOICE = 12_000
        private const val VOICE_FROM_MS = 400L
        private val queue = ArrayDeque<String>()

        /** The next recording hears [text]. */
        @JvmStatic fun hear(text: String) { queue.addLast(text) }

        @Resetter @JvmStatic fun forget() { queue.clear() }
    }

    private var words: String? = null
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.elapsedRealtime()
        words = queue.removeFirstOrNull()
    }

    @Implementation
    fun getMaxAmplitude(): Int {
        val said = words ?: return HUM
        val t = SystemClock.elapsedRealtime() - startedAt
        return if (t >= VOICE_FROM_MS && t < VOICE_FROM_MS + maxOf(300L, 50L * said.length)) VOICE else HUM
    }

    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeText(words ?: "")
    }
}
