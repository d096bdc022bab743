/*
 * Closed set of ten caption values, NONE through RESUME_ON_OWN.
 */
package com.seldafen.core.state

enum class Caption { NONE, REACHING, CHECKING_BOTH_WAYS, CHECKING_BACKUP, SLOW, RECHECKING, TRYING_BACKUP, TRYING_LOCATION, NETWORK_CHANGED, RESUME_ON_OWN }
