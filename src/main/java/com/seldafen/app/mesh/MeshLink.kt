package com.seldafen.app.mesh

/**
 * A mesh-related deep link, classified. Kept apart from the Android
 * `Intent`/`Uri` handling so the routing is pure and unit-testable:
 *  - Accept: an invite link carrying a present secret — admit and join;
 *  - Open: an app link naming a mesh screen (and, for Devices, an optional mesh address).
 * Precedence is accept > open > ignore.
 */
sealed interface MeshLink {
    /** Accept an invite: admit and join the mesh. */
    data class Accept(val secret: String) : MeshLink {
        /**
         * Keeps the invite secret out of logs and string dumps, which the data-class default would
         * print.
         */
        override fun toString(): String = "Accept(redacted)"
    }
    /** Route-only open of a mesh screen. [meshAddr] is an optional in-mesh target (a
     *  peer's mesh IP), only kept for the Devices screen. */
    data class Open(val screen: String, val meshAddr: String? = null) : MeshLink

    companion object {
        /**
         * Only these exact, case-sensitive screen names are accepted for an open.
         */
        private val SCREENS = setOf("devices", "locations", "sharing")
        // Mesh IPv4 addresses: 100.80.x.x through 100.95.x.x.
        private val MESH_ADDR =
            Regex("""100\.(8\d|9[0-5])\.\d{1,3}\.\d{1,3}""")

        /**
         * Classify from already-extracted parts. Returns null when there is nothing
         * mesh-valid (the caller then falls through to ordinary handling).
         * The join secret is decided from [data]; [extraOpen] is the route-only `open`.
         */
        fun from(extraOpen: String?, data: String?, extraAddr: String? = null): MeshLink? {
            // An invite secret in data wins over any open extra, which gives accept its
            // precedence.
            MeshAnswers.inviteSecret(data)?.let { return Accept(it) }
            // An unknown or missing screen yields null even when an address is present.
            val open = extraOpen?.takeIf { it in SCREENS } ?: return null
            // The addr selector rides only a Devices open and only a real mesh
            // address; anything else degrades to a plain (non-deep) open.
            val addr = extraAddr
                ?.takeIf { open == "devices" && MESH_ADDR.matches(it) }
            return Open(open, addr)
        }
    }
}
