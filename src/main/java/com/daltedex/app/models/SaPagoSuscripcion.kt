package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Pago de suscripción de la empresa */
data class SaPagoSuscripcion(
    @SerializedName("id")          val id: Int,
    @SerializedName("num_doc")     val numDoc: String    = "",
    @SerializedName("monto")       val monto: Double     = 0.0,
    @SerializedName("metodo")      val metodo: String    = "",
    @SerializedName("fecha_pago")  val fechaPago: String? = null,
    @SerializedName("dias")        val dias: Int?        = null,
    @SerializedName("hasta")       val hasta: String?    = null,
    @SerializedName("anulado")     val anulado: Boolean  = false
)
