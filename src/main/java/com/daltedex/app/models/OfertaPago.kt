package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Oferta de pago especial; [vence] es la fecha en que deja de valer.
 */
data class OfertaPago(
    @SerializedName("id")              val id: Int = 0,

    @SerializedName("alcance")         val alcance: String = "vencido",

    @SerializedName("deuda")           val deuda: Double = 0.0,

    /** Monto final que paga el cliente. */
    @SerializedName("monto_pagar")     val montoPagar: Double = 0.0,

    @SerializedName("descuento")       val descuento: Double = 0.0,

    @SerializedName("perdona_mora")    val perdonaMora: Boolean = true,

    @SerializedName("vence")           val vence: String = "",

    @SerializedName("falta_pagar")     val faltaPagar: Double = 0.0,
    @SerializedName("dias_restantes")  val diasRestantes: Int = 0,
    @SerializedName("creada_por")      val creadaPor: String? = null,
    @SerializedName("nota")            val nota: String? = null,
)
