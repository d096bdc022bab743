/*
 * Holds one decoded JSON row, with its snake_case keys mapped onto Kotlin properties through
 * SerialName.
 */
package com.seldafen.tunnel.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Fields without a default must be present in the input or decoding throws; load_detail and
 * free_smart are kept as undecoded JsonElement trees, and unreachable falls back to false when
 * absent.
 */
@Serializable
internal data class RowWire(
  val id: String,
  val city: String,
  @SerialName("city_code") val cityCode: String,
  val country: String,
  @SerialName("country_name") val countryName: String,
  val continent: String,
  @SerialName("continent_name") val continentName: String,
  @SerialName("min_tier") val minTier: String,
  val status: String,
  @SerialName("max_hops") val maxHops: Int,
  val load: Float,
  @SerialName("load_detail") val loadDetail: JsonElement? = null,
  val tags: List<String>,
  val unreachable: Boolean = false,
  @SerialName("free_smart") val freeSmart: JsonElement? = null,
)
