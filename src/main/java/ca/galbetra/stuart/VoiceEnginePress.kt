/*
 * Performs a card press on the IO dispatcher and reports every outcome through one callback.
 */
package ca.galbetra.stuart

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

//  Runs a press on the IO dispatcher and reports the outcome to `done`:
//  null on success, otherwise a message for the user.
suspend fun VoiceEngine.pressAndReport(done: (String?) -> Unit, card: Card, op: Op, confirmed: Boolean) {
    try {
        withContext(Dispatchers.IO) { pressAction(card, op, confirmed) }
        // Called back on the caller's context after the IO block returns.
        done(null)
    } catch (e: NotPaired) {
        // Losing pairing also clears the paired flag before reporting.
        _paired.value = false
        done("Not paired.")
    } catch (e: IOException) {
        done(e.message ?: "That didn't go through.")
    }
}
