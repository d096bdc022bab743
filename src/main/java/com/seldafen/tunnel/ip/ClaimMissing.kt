/*
 * Holds a `missing` string and a `wallet` string, nothing else.
 */
package com.seldafen.tunnel.ip

class ClaimMissing(val missing: String, val wallet: String)
