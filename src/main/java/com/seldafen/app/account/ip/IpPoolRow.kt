/*
 * Holds one pool row as two read-only strings, an id and a city.
 */
package com.seldafen.app.account.ip

class IpPoolRow(val id: String, val city: String)
