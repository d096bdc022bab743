package com.seldafen.core.state

/** Order is calm -> urgent, so the max over two states gives the scarcer one. */
enum class AllowancePressure { COMFORTABLE, RUNNING_LOW, NEARLY_OUT, SPENT }
