/*
 * Two kinds of path a connection can take: DIRECT or TRANSIT.
 */
package com.seldafen.tunnel.service

enum class PathType { DIRECT, TRANSIT }
