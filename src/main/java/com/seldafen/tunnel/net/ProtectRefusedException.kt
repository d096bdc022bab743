package com.seldafen.tunnel.net

import java.io.IOException

/**
 * Thrown when VpnService.protect refuses a socket.
 */
class ProtectRefusedException : IOException("VpnService.protect refused the socket")
