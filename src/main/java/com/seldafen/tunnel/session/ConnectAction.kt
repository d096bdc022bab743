package com.seldafen.tunnel.session

/** Internal connect action. */
internal class ConnectAction(
    private val requested: String?,
    private val inputs: SessionInputs,
) {
    /**
     * Begin connect: start directly when there is no executor snapshot or it starts on
     * connect, otherwise open a placement and a session and send the choice.
     */
    suspend operator fun invoke() {
        // An explicit request wins, then the stored last location; "smart" is used only when both
        // are null.
        val place = requested ?: inputs.service.store.lastLocation() ?: "smart"
        val exec = inputs.rt.executor
        val snap = exec?.snap
        // A missing executor or snapshot also starts directly, so no placement or session is
        // opened here.
        if (exec == null || snap == null || snap.startsOnConnect) {
            inputs.start("user", place)
            return
        }
        inputs.service.identity.beginPlacement()
        inputs.service.memoryBook.beginSession()
        // Remember the choice until the executor has taken it.
        inputs.pendingChoice = place
        inputs.send(SessionVerbs.setChoice(place, inputs.settings()))
    }
}
