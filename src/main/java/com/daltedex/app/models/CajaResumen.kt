package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ─── Cajas ───

data class CajaResumen(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("nombre") val nombre: String = "",
    @SerializedName("tipo") val tipo: String = "",
    @SerializedName("estado") val estado: String = "",
    @SerializedName("abierta") val abierta: Boolean = false,
)
