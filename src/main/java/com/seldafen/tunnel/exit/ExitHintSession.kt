/*
 * A handle whose close ends a performance hint session.
 */
package com.seldafen.tunnel.exit

interface ExitHintSession { fun close() }
