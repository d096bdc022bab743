package com.seldafen.app.account

/** A failed leave's result: the reply status and body. */
data class LeaveReply(val status: Int, val body: String)
