/*
 * Holds one report row as parsed from JSON: display text fields, an optional monto and estado, a
 * tono string and a list of ParReporte pairs, each of which has a default value.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class FilaReporte(
    @SerializedName("ref")     val ref: String? = null,
    @SerializedName("titulo")  val titulo: String = "",
    @SerializedName("sub")     val sub: String? = null,
    @SerializedName("detalle") val detalle: String? = null,
    @SerializedName("nota")    val nota: String? = null,
    @SerializedName("monto")   val monto: Double? = null,
    @SerializedName("estado")  val estado: String? = null,
    @SerializedName("tono")    val tono: String = "",
    @SerializedName("pares")   val pares: List<ParReporte> = emptyList()
)
