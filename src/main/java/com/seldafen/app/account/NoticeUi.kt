package com.seldafen.app.account

/** UI model of an account notice. */
data class NoticeUi(val code: String, val atEpochSeconds: Long, val sentence: String)
