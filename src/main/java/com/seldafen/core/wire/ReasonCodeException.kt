/*
 * An exception carrying a ReasonCode; its message embeds the code's id.
 */
package com.seldafen.core.wire

class ReasonCodeException(val code: ReasonCode) : Exception("reason code: ${code.id}")
