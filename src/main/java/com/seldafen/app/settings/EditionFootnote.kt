package com.seldafen.app.settings

/**
 * The edition line at the foot of settings: the edition's name, followed by the partner slug when
 * this build carries one.
 */
internal fun editionFootnote(edition: String, partner: String?): String =
    if (partner == null) edition else "$edition · $partner"
