package com.seldafen.tunnel.net

import java.io.IOException

/** A failed net call, carrying its reason code. */
class NetFailure(val code: String) : IOException("net reason: $code")
