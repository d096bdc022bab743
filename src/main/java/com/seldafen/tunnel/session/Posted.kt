package com.seldafen.tunnel.session

import com.seldafen.tunnel.service.ConnectOutcome

/**
 * What the [Session] posts up: the [outcome] of the connect, the freshly [built] bits and the
 * [facts] to install.
 */
internal class Posted(val outcome: ConnectOutcome, val built: Built, val facts: ConnectedFacts)
