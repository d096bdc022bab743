package com.seldafen.tunnel.door

import kotlinx.serialization.json.JsonObject

/**
 * Request-body inputs. Auth-carrying fields never appear in [toString].
 *
 * @param location location token JSON.
 */
data class BodyRequest(
  val location: String,
  val sessionPubkey: String,
  val hops: Int,
  val tag: String? = null,
  val budgetBytes: Long? = null,
  val require: List<String> = emptyList(),
  val transitCc: String? = null,
  val caps: List<String> = emptyList(),
  val meetEph: String? = null,
  /** Manual route: the body carries the manual mark. */
  val routeManual: Boolean = false,
  /** Resolved exit public key, if any. */
  val exitPubkey: String? = null,
  /** The caller's public egress facts, if known. */
  val ip: JsonObject? = null,
  val smart: Boolean = false,
  val label: String? = null,
  /** Network label, if any. */
  val labelNet: String? = null,
) {
  /** Redacted: only the hop count, the caps count and whether a tag is set. */
  override fun toString() =
    "BodyRequest(hops=$hops, caps=${caps.size}, metered=${tag != null})"
}
