package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Pago registrado (id del pago y fecha hasta la que cubre) */
data class SaPagoRegistrado(
    @SerializedName("pago_id") val pagoId: Int     = 0,
    @SerializedName("hasta")   val hasta: String?  = null
)
