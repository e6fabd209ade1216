/*
 * Gson maps each JSON key named in SerializedName onto one immutable row of client, loan and
 * arrears figures.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin emits a no-arg constructor, so Gson keeps these
 * defaults for keys absent from the JSON.
 */
data class Atrasado(
    @SerializedName("prestamo_id") val prestamoId: Int = 0,
    @SerializedName("num") val num: String? = null,
    @SerializedName("cliente") val cliente: String = "",
    @SerializedName("telefono") val telefono: String? = null,
    @SerializedName("cobrador") val cobrador: String? = null,
    @SerializedName("vencido") val vencido: Double = 0.0,
    @SerializedName("cuotas") val cuotas: Int = 0,
    @SerializedName("dias") val dias: Int = 0
)
