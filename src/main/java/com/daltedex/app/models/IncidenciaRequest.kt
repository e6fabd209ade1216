package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ── Request body ─────────────────────────────────────────────────────
data class IncidenciaRequest(
    @SerializedName("prestamo_id") val prestamoId: Int = 0,
    @SerializedName("tipo")        val tipo: String,
    @SerializedName("descripcion") val descripcion: String
)
