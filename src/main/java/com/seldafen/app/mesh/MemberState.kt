package com.seldafen.app.mesh

/** Admission state of a mesh member. */
enum class MemberState {
    ADMITTED,

    PENDING,

    REFUSED,
}
