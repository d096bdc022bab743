/*
 * Maps each piece of billing-related copy to a string resource id, picking the direct-distribution
 * variant or the store variant from a flag that defaults to Edition.isDirect. Each function is a
 * two-way branch, and `all` holds lambdas that look up the direct variants so they can be
 * evaluated later.
 */
package com.seldafen.app.edition

import com.seldafen.app.R

/**
 * Edition-specific string resource ids.
 */
object EditionCopy {
    /**
     * The default argument is read on each call, and Edition.isDirect's getter returns true, so
     * calls without an argument get the _direct ids; passing false gives the store wording.
     */
    fun onboardingBillingTitle(direct: Boolean = Edition.isDirect): Int =
        if (direct) R.string.onboarding_data_use_point_billing_title_direct
        else R.string.onboarding_data_use_point_billing_title

    fun onboardingBillingBody(direct: Boolean = Edition.isDirect): Int =
        if (direct) R.string.onboarding_data_use_point_billing_body_direct
        else R.string.onboarding_data_use_point_billing_body

    fun deleteActiveSubscriptionsWarning(direct: Boolean = Edition.isDirect): Int =
        if (direct) R.string.account_delete_activeSubscriptionsWarning_direct
        else R.string.account_delete_activeSubscriptionsWarning

    fun tvDeleteCannotCancelSubscription(direct: Boolean = Edition.isDirect): Int =
        if (direct) R.string.tv_delete_cannot_cancel_subscription_direct
        else R.string.tv_delete_cannot_cancel_subscription

    fun linkDuplicateSubscription(direct: Boolean = Edition.isDirect): Int =
        if (direct) R.string.account_link_duplicateSubscription_direct
        else R.string.account_link_duplicateSubscription

    /**
     * Unlike the other pairs, the direct label here is a generic manage-subscription string, not a
     * _direct-suffixed variant.
     */
    fun boughtManageLabel(direct: Boolean = Edition.isDirect): Int =
        if (direct) R.string.paywall_action_manage_subscription
        else R.string.paywall_manage_in_play

    /** Direct-edition variants of every edition-specific string id. */
    val all: List<() -> Int> = listOf(
        { onboardingBillingTitle(true) },
        { onboardingBillingBody(true) },
        { deleteActiveSubscriptionsWarning(true) },
        { tvDeleteCannotCancelSubscription(true) },
        { linkDuplicateSubscription(true) },
        { boughtManageLabel(true) },
    )
}
