/*
 * Opens MainActivity whenever the assistant session is shown. The intent carries the extra that
 * MainActivity.handle treats as an assistant launch, and CLEAR_TOP drops any activities stacked
 * above an existing MainActivity in its task.
 */
package ca.galbetra.stuart

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.voice.VoiceInteractionSession

/** The session the gesture opens. All it does is bring up the chat UI. */
class StuartSession(context: Context) : VoiceInteractionSession(context) {
    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        startAssistantActivity(
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_ASSIST, true)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
        )
    }
}
