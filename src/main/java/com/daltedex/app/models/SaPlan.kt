/*
 * Holds one subscription plan as read from JSON through Gson's serialized names: its key, name,
 * list and current price, optional promo text and optional client and collector limits.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only clave and nombre lack defaults; the limits are nullable, so null stays distinct from a
 * limit of zero.
 */
data class SaPlan(
    @SerializedName("clave")          val clave: String,
    @SerializedName("nombre")         val nombre: String,
    @SerializedName("precio")         val precio: Double     = 0.0,
    @SerializedName("precio_vigente") val precioVigente: Double = 0.0,
    @SerializedName("promo_texto")    val promoTexto: String? = null,
    @SerializedName("max_clientes")    val maxClientes: Int?    = null,
    @SerializedName("max_cobradores") val maxCobradores: Int? = null
)
