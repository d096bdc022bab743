package com.seldafen.app.billing

// How a plan change is applied: with time proration, or deferred.
enum class ReplacementMode { WITH_TIME_PRORATION, DEFERRED }
