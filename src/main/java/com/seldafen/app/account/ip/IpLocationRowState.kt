package com.seldafen.app.account.ip

/**
 * The state the dedicated-location row is drawn from.
 */
class IpLocationRowState(
    /** The pool id. */
    val pool: String,
    val city: String?,
    val view: IpViewOut,
) {
    /** The selection token, namespaced against shared location ids. */
    val id: String get() = ipChoiceId(pool)

    /** True when the view offers [IpAction.CONNECT]. */
    val canConnect: Boolean get() = view.has(IpAction.CONNECT)

    /**
     * Omits the pool, city and view, so logging the row never prints them.
     */
    override fun toString(): String = "IpLocationRowState(..)"
}
