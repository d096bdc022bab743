package com.seldafen.tunnel.session

/** Internal wipe action. */
internal class SignOutWipe(private val inputs: SessionInputs) {
    /** Local account wipe of the session files. */
    suspend operator fun invoke() {
        // The service store is handed to the files wipe, and no outcome is checked.
        inputs.rt.files.wipeAccount(inputs.service.store)
    }
}
