package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ── Respuesta del listado de avisos ──
data class AvisosOficinaData(
    @SerializedName("estado") val estado: String = "abierta",
    @SerializedName("abiertas") val abiertas: Int = 0,
    @SerializedName("resueltas") val resueltas: Int = 0,
    @SerializedName("puede_resolver") val puedeResolver: Boolean = false,
    @SerializedName("avisos") val avisos: List<AvisoOficina> = emptyList()
)
