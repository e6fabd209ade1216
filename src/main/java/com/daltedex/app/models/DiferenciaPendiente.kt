/*
 * Describes a pending caja difference read by Gson, with its amount, nota and closing details.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class DiferenciaPendiente(
    @SerializedName("caja_id") val cajaId: Int,
    @SerializedName("tipo") val tipo: String = "cobrador",
    @SerializedName("fecha") val fecha: String? = null,
    @SerializedName("cobrador") val cobrador: String? = null,
    @SerializedName("diferencia") val diferencia: Double = 0.0,
    @SerializedName("nota") val nota: String? = null,
    @SerializedName("cerrada_en") val cerradaEn: String? = null,
    @SerializedName("cerrada_por") val cerradaPor: String? = null,
    @SerializedName("la_cerre_yo") val laCerreYo: Boolean = false
)
