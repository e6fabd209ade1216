package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ═══════════════════════════════════════
// CLIENTE SIMPLIFICADO
// ═══════════════════════════════════════

data class ClienteSimple(
    @SerializedName("id") val id: Int,
    @SerializedName("nombre") val nombre: String,
    @SerializedName("dni") val dni: String? = null,
    @SerializedName("telefono") val telefono: String? = null,
    @SerializedName("direccion") val direccion: String? = null
)
