package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ── Avisos de Cobranza ────────────────────────────────────────────────────────
data class AvisoCobranza(
    @SerializedName("hace_dias") val haceDias: Int = 0,
    @SerializedName("por") val por: String? = null,
    @SerializedName("tipo") val tipo: String = "",
    @SerializedName("tipo_nombre") val tipoNombre: String = "",
    @SerializedName("total") val total: Int = 1
)
