/*
 * Turns assistant wire JSON into typed values: content blocks, with a text fallback, and per-kind
 * action parameters. Every decode goes through the shared AskJson configuration. Each AskAction
 * accessor first compares the action's kind string and returns null on a mismatch. Only then does
 * it decode params. A decode error never propagates: the accessor returns either null or a default
 * params object.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/** Wire json: ignores unknown keys, omits defaults and nulls. */
internal val AskJson: Json =
    Json {
        // Unknown keys are skipped rather than failing the decode. With explicitNulls off, an
        // absent nullable property also decodes as null.
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

/** Actions the Android client can perform. */
val ASK_ANDROID_ACTIONS: List<AskActionKind> =
    AskActionKind.entries.filter {
        // Filtering entries keeps enum declaration order and drops exactly these three kinds.
        it != AskActionKind.SET_ACCESS_METHOD &&
            it != AskActionKind.SET_MULTIHOP &&
            it != AskActionKind.RUN_MTU_PROBE
    }

val ASK_MANAGE_SUBSCRIPTION_HOSTS: Set<String> =
    setOf("apps.apple.com", "play.google.com", "billing.stripe.com")

/**
 * Decodes a content block, falling back to a text block built from the
 * element's `fallback` string when decoding fails; returns null when there
 * is no such string.
 */
internal fun decodeBlockOrFallback(
    json: Json,
    element: JsonElement,
): AskBlock? {
    // runCatching swallows any decode error, and a successful decode returns immediately.
    runCatching { json.decodeFromJsonElement(AskBlock.serializer(), element) }
        .getOrNull()
        ?.let { return it }
    // The fallback applies only to a JSON object whose "fallback" value is a string primitive. For
    // example, {"type":"x","fallback":"Hi"} yields Text("Hi","Hi"). A numeric or JSON null
    // fallback yields null.
    val fallback =
        ((element as? JsonObject)?.get("fallback") as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
    return fallback?.let { AskBlock.Text(it, it) }
}

private inline fun <reified T> AskAction.decodeParams(): T? =
    runCatching { AskJson.decodeFromJsonElement<T>(params) }.getOrNull()

/** The switch_location params. */
internal fun AskAction.switchLocationParams(): AskSwitchLocationParams? {
    if (kind != "switch_location") return null
    return try {
        AskJson.decodeFromJsonElement<AskSwitchLocationParams>(params)
    } catch (e: Throwable) {
        // On failure this returns an all-default params object, so a switch_location action never
        // yields null here.
        AskSwitchLocationParams()
    }
}

internal fun AskAction.openPaywallParams(): AskOpenPaywallParams? {
    if (kind != "open_paywall") return null
    return try {
        // Decoding as a nullable type makes JSON null params give null instead of throwing.
        // Callers therefore cannot tell a wrong kind, null params and malformed params apart.
        AskJson.decodeFromJsonElement<AskOpenPaywallParams?>(params)
    } catch (e: Throwable) {
        null
    }
}

internal fun AskAction.purchaseParams(): AskPurchaseParams? {
    if (kind != "purchase") return null
    return try {
        AskJson.decodeFromJsonElement<AskPurchaseParams?>(params)
    } catch (e: Throwable) {
        null
    }
}

internal fun AskAction.openManageSubscriptionParams(): AskOpenManageSubscriptionParams? {
    if (kind != "open_manage_subscription") return null
    return try {
        AskJson.decodeFromJsonElement<AskOpenManageSubscriptionParams?>(params)
    } catch (e: Throwable) {
        null
    }
}

internal fun AskAction.openHelpParams(): AskOpenHelpParams? {
    if (kind != "open_help") return null
    return try {
        AskJson.decodeFromJsonElement<AskOpenHelpParams?>(params)
    } catch (e: Throwable) {
        null
    }
}

internal fun AskAction.openStoreRefundParams(): AskOpenStoreRefundParams? {
    if (kind != "open_store_refund") return null
    return try {
        AskJson.decodeFromJsonElement<AskOpenStoreRefundParams?>(params)
    } catch (e: Throwable) {
        null
    }
}

internal fun AskAction.confirmParams(): AskConfirmParams? {
    if (kind != "confirm") return null
    return try {
        AskJson.decodeFromJsonElement<AskConfirmParams?>(params)
    } catch (e: Throwable) {
        null
    }
}

internal fun AskAction.emailSupportParams(): AskEmailSupportParams? {
    if (kind != "email_support") return null
    return try {
        AskJson.decodeFromJsonElement<AskEmailSupportParams>(params)
    } catch (e: Throwable) {
        // Like switch_location, malformed email_support params fall back to defaults rather than
        // null.
        AskEmailSupportParams()
    }
}

internal fun AskAction.researchWaitParams(): AskResearchWaitParams? {
    if (kind != "research_wait") return null
    return try {
        AskJson.decodeFromJsonElement<AskResearchWaitParams?>(params)
    } catch (e: Throwable) {
        null
    }
}

internal fun AskAction.setSettingParams(): AskSetSettingParams? {
    if (kind != "set_setting") return null
    return try {
        AskJson.decodeFromJsonElement<AskSetSettingParams?>(params)
    } catch (e: Throwable) {
        null
    }
}

internal fun AskAction.openScreenParams(): AskOpenScreenParams? {
    if (kind != "open_screen") return null
    return try {
        AskJson.decodeFromJsonElement<AskOpenScreenParams?>(params)
    } catch (e: Throwable) {
        null
    }
}
