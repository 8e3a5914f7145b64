/*
 * Reports the user's chosen operation on a card to the server, together with whether it was
 * confirmed.
 */
package ca.galbetra.stuart

/** Send [op] for [card] to the server, with whether it was [confirmed]. */
internal suspend fun VoiceEngine.pressAction(
    card: Card,
    op: Op,
    confirmed: Boolean,
) {
    api.action(card.id, op.op, confirmed)
}
