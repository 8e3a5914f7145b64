/*
 * Stand-ins for the phone's speaker and on-device speech engine under Robolectric.
 * Speaker: Robolectric's MediaPlayer refuses a file it has no media info for; this one plays a WAV
 * file for as long as its data lasts (on Robolectric's clock) and then completes, and fails to
 * prepare anything else, reporting an error as a player would.
 * SpeechEngine: Robolectric's TextToSpeech never says it is ready; this one reports success once,
 * as an engine does when it has bound. Speaking itself is Robolectric's.
 */
package stubs

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@Implements(MediaPlayer::class)
class Speaker : ShadowMediaPlayer() {
    private var playable = true

    @Implementation
    override fun setDataSource(path: String) {
        val bytes = File(path).readBytes()
        playable = bytes.size >= 44 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF"
        val ms = if (!playable) 0 else (bytes.size - 44) * 1000L / ByteBuffer.wrap(bytes, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int
        addMediaInfo(DataSource.toDataSource(path), MediaInfo(ms.toInt(), 0))
        super.setDataSource(path)
    }

    @Implementation
    override fun prepareAsync() {
        if (playable) super.prepareAsync()
        else Handler(Looper.getMainLooper()).post { invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED) }
    }
}

@Implements(TextToSpeech::class)
class SpeechEngine : ShadowTextToSpeech() {
    @Implementation
    override fun initTts(): Int {
        Handler(Looper.getMainLooper()).post { onInitListener.onInit(TextToSpeech.SUCCESS) }
        return TextToSpeech.SUCCESS
    }
}
