package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ── Respuesta al enviar un aviso ──
data class AvisoEnviado(
    @SerializedName("tipo") val tipo: String = "",
    @SerializedName("tipo_nombre") val tipoNombre: String = "",
    @SerializedName("mensaje") val mensaje: String = "",
    @SerializedName("telefono") val telefono: String? = null
)
