/*
 * Immutable record of one mesh member built from a snapshot frame; fields with defaults may be
 * omitted when constructing it directly.
 */
package com.seldafen.tunnel.mesh

@Suppress("LongParameterList", "MatchingDeclarationName")
data class MeshSnapshotMember(
    val memberId: String,
    val name: String,
    val kind: String,
    val online: Boolean,
    val exitOn: Boolean,
    val dnsName: String?,
    val meshAddr: String,
    val isSelf: Boolean,
    val path: MeshPath?,
    val usingNow: Int = 0,
    val publicName: Boolean? = null,
    val joinedAt: Long = 0,
    val verdict: String? = null,
)
