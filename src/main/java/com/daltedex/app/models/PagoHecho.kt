package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Pago ya registrado. */
data class PagoHecho(
    @SerializedName("id")          val id: Int,
    @SerializedName("monto")       val monto: Double = 0.0,
    @SerializedName("fecha_pago")  val fechaPago: String? = null,
    @SerializedName("metodo")      val metodo: String? = null,
    @SerializedName("caja_cerrada") val cajaCerrada: Boolean = false,
)
