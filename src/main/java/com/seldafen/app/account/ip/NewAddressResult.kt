package com.seldafen.app.account.ip

/** Итог попытки выдать новый адрес. */
sealed interface NewAddressResult {
    /** Сервер выдал адрес. */
    data object Done : NewAddressResult

    /** Сервер отказал. */
    data object Failed : NewAddressResult

    /** Лимит выдачи: [nextNewAt] — время следующей выдачи, если известно. */
    data class Limit(val nextNewAt: Long?) : NewAddressResult
}
