package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Uso actual de una empresa y sus límites. */
data class SaUso(
    @SerializedName("clientes") val clientes: Int = 0,
    @SerializedName("max_clientes") val maxClientes: Int? = null,
    @SerializedName("cobradores") val cobradores: Int = 0,
    @SerializedName("max_cobradores") val maxCobradores: Int? = null
)
