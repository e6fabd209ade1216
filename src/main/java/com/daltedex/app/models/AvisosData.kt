package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ── Incidencias de un cobrador ──
data class AvisosData(
    @SerializedName("cobrador_id") val cobradorId: Int = 0,
    @SerializedName("abiertas") val abiertas: Int = 0,
    @SerializedName("incidencias") val avisos: List<Aviso> = emptyList()
)
