package com.seldafen.app.mesh

import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.mesh.MeshReply

/**
 * Reads the mesh's replies for the share and accept flows, and the invite forms a person hands
 * over: the link (carrying the secret) and the typed 8-character code.
 */
internal object MeshAnswers {
    /**
     * Invite links carry the secret after the `#`, so it stays on the device that opens the link
     * and never reaches a web server.
     */
    private const val INVITE_LINK_PREFIX = "https://app.example/mesh/join#"

    /** The link handed to the invited person for [secret]. */
    fun inviteLink(secret: String): String = INVITE_LINK_PREFIX + secret

    /** The secret an invite link carries; null when [data] is no invite link or the secret is empty. */
    fun inviteSecret(data: String?): String? =
        data?.trim()
            ?.takeIf { it.startsWith(INVITE_LINK_PREFIX) }
            ?.removePrefix(INVITE_LINK_PREFIX)
            ?.takeIf { it.isNotEmpty() && it.none(Char::isWhitespace) }

    /** An invite code is exactly 8 upper-case letters or digits. */
    fun isInviteCode(code: String): Boolean =
        code.length == 8 && code.all { it in 'A'..'Z' || it in '0'..'9' }

    /** The share flow's outcome for [reply]; null for a reply that answers no invite request. */
    fun share(reply: MeshReply): ShareOutcome? = when (reply) {
        is MeshReply.Invite -> ShareOutcome.Sent(
            Invite(reply.grantId, reply.secret, reply.code, reply.secretExp, reply.codeExp),
        )
        is MeshReply.Error -> when {
            reply.code == ReasonCode.CP_TIER_REQUIRED.id -> ShareOutcome.TierRefused
            reply.code == ReasonCode.CP_SHARE_REFUSED.id && reply.reason == "tier" -> ShareOutcome.TierRefused
            reply.code == ReasonCode.CP_SHARE_REFUSED.id && reply.reason == "seniority" -> ShareOutcome.SeniorityRefused
            reply.code == ReasonCode.CP_SHARE_LIMIT.id -> ShareOutcome.LimitReached
            else -> ShareOutcome.Failed(reply.code)
        }
        is MeshReply.Ok -> null
    }

    /**
     * The accept flow's outcome for [reply]. A typed code only asks to join: the sharer approves
     * it, so its `ok` means awaiting approval; a link's `ok` means accepted.
     */
    fun accept(reply: MeshReply, typed: Boolean): AcceptOutcome? = when (reply) {
        is MeshReply.Ok ->
            if (typed) AcceptOutcome.AwaitingApproval(reply.grantId) else AcceptOutcome.Accepted(reply.grantId)
        is MeshReply.Error ->
            if (reply.code == ReasonCode.CP_INVITE_INVALID.id) AcceptOutcome.Invalid else AcceptOutcome.Failed(reply.code)
        is MeshReply.Invite -> null
    }
}
