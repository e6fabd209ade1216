/*
 * Holds one Caja record decoded by Gson, with each property mapped to its snake_case JSON key, and
 * derives the amount in hand and two state flags from those raw fields.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only id, tipo and estado lack defaults; nullable amounts keep a missing value apart from zero.
 */
data class Caja(
    @SerializedName("id")             val id: Int,
    @SerializedName("tipo")           val tipo: String,
    @SerializedName("estado")         val estado: String,
    @SerializedName("cobrador")       val cobrador: String?     = null,
    @SerializedName("cobrador_id")    val cobradorId: Int?      = null,
    @SerializedName("fecha")          val fecha: String?        = null,
    @SerializedName("base")           val base: Double          = 0.0,
    @SerializedName("esperado")       val esperado: Double      = 0.0,
    @SerializedName("cobrado")        val cobrado: Double       = 0.0,
    @SerializedName("cobrado_digital") val cobradoDigital: Double = 0.0,
    @SerializedName("ingresos")       val ingresos: Double      = 0.0,
    @SerializedName("gastos")         val gastos: Double        = 0.0,
    @SerializedName("desembolsos")    val desembolsos: Double   = 0.0,
    @SerializedName("transf_in")      val transferidoEntra: Double = 0.0,
    @SerializedName("transf_out")     val transferidoSale: Double  = 0.0,
    @SerializedName("esperado_en_mano") val esperadoEnMano: Double? = null,
    @SerializedName("contado")        val contado: Double?      = null,
    @SerializedName("diferencia")     val diferencia: Double?   = null,
    @SerializedName("entregado")      val entregado: Double?    = null,
    @SerializedName("meta")           val meta: Double          = 0.0,
    @SerializedName("pct_meta")       val pctMeta: Int?         = null
) {
    /**
     * Uses esperadoEnMano when present; otherwise adds inflows and subtracts outflows, e.g. base
     * 100 + cobrado 50 + ingresos 10 + transf_in 5 - gastos 20 - desembolsos 30 - transf_out 15 =
     * 100, with cobradoDigital never counted.
     */
    val enMano: Double
        get() = esperadoEnMano
            ?: (base + cobrado + ingresos + transferidoEntra - gastos - desembolsos - transferidoSale)

    /**
     * Exact, case-sensitive match, so any other estado reads as not open.
     */
    val abierta: Boolean
        get() = estado == "abierta"

    /**
     * Same exact match on tipo.
     */
    val esOficina: Boolean
        get() = tipo == "oficina"
}
