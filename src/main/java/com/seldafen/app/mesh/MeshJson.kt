package com.seldafen.app.mesh

import kotlinx.serialization.json.Json

/** Mesh wire json: ignores unknown keys, so payloads with extra fields still decode. */
internal val meshJson: Json = Json { ignoreUnknownKeys = true }
