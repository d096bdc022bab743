/*
 * Three connection states, with TRANSITIONAL lying between disconnected and connected.
 */
package com.seldafen.app.devices

enum class ConnectionPhase { DISCONNECTED, TRANSITIONAL, CONNECTED }
