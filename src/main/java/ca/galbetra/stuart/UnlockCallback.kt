/*
 * Adapts a Boolean callback so it resumes a suspended coroutine with the result.
 */
package ca.galbetra.stuart

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class UnlockCallback(
    private val cont: CancellableContinuation<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // Later calls, or calls after cancellation, are ignored.
        if (cont.isActive) cont.resume(ok)
    }
}
