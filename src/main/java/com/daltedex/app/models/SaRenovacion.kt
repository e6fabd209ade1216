package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Resultado de una renovación. Devuelve {"pago_id", "hasta", "sin_cobro"}. */
data class SaRenovacion(
    @SerializedName("pago_id") val pagoId: Int = 0,
    @SerializedName("hasta")   val hasta: String = "",
    @SerializedName("sin_cobro") val sinCobro: Boolean = false
)
