package com.daltedex.app.models

// ─── Google OAuth ─────────────────────────────────────────────────────────────

data class GoogleConfig(
    val client_id: String?,
    val activo: Boolean,
    val prueba_dias: Int,
    val prueba_plan: String?
)
