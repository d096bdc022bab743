/*
 * Closed set of five headline values, CONNECTING through NEEDS_YOU.
 */
package com.seldafen.core.state

enum class Headline { CONNECTING, PROTECTED, RECONNECTING, WAITING_FOR_NETWORK, NEEDS_YOU }
