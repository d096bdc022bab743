package com.seldafen.app.mesh

/** An I-Share action: approve or remove. */
enum class IShareAction { APPROVE, REMOVE }
