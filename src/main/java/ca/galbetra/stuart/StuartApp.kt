/*
 * Holds one VoiceEngine, built lazily on first access and kept as long as the application object.
 */
package ca.galbetra.stuart

import android.app.Application

/** The one engine, shared across the app. Keeping a single instance means an
 *  in-flight conversation survives the chat UI coming or going. */
class StuartApp : Application() {
    val engine: VoiceEngine by lazy { VoiceEngine(this) }
}
