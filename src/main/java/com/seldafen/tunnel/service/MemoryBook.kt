package com.seldafen.tunnel.service

/** Key of the improve state in the memory book. */
internal const val IMPROVE_BOOK_KEY = "~i"
