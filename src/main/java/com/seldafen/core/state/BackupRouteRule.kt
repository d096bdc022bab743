/*
 * Backup route rules; word is the JSON string matched on decoding.
 */
package com.seldafen.core.state

enum class BackupRouteRule(val word: String) {
    R1("r1"),
    R2("r2"),
    R3("r3"),
    R4("r4"),
}
