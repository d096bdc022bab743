package com.seldafen.app.account

/**
 * Account-section destination/state model. Navigation dispatches on these destinations.
 */
sealed interface AccountDestination {
    /** Create a new account. */
    data object Create : AccountDestination

    /** Link to an existing account. */
    data object Link : AccountDestination

    /** Pair this client with another device by claiming that device's pairing code. */
    data object PairClaim : AccountDestination

    /** Show a pairing code so another device can pair to this account. */
    data object PairMint : AccountDestination

    /** Dedicated IP. */
    data object DedicatedIp : AccountDestination

    /** Enter a new account number while signed in. */
    data object EnterNewNumber : AccountDestination

    /** Change this linked account's number. */
    data object ChangeNumber : AccountDestination

    /** Account home: current account data and account actions. */
    data object Home : AccountDestination

    /** Delete the account. */
    data object Delete : AccountDestination
}
