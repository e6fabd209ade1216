/*
 * Describes one pending delivery as parsed from JSON, with @SerializedName binding each property
 * to its key, such as creado_en to creadoEn.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class EntregaPendiente(
    @SerializedName("id")       val id: Int,
    @SerializedName("monto")    val monto: Double = 0.0,
    @SerializedName("concepto") val concepto: String? = null,
    @SerializedName("creado_en")val creadoEn: String? = null,
    @SerializedName("caja_id")  val cajaId: Int = 0,
    @SerializedName("fecha")    val fecha: String? = null,
    @SerializedName("cobrador") val cobrador: String? = null
)
