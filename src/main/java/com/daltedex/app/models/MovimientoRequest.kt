/*
 * Gson-serialized body carrying caja_id, tipo, concepto and monto.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * No field has a default, so every one must be given.
 */
data class MovimientoRequest(
    @SerializedName("caja_id")  val cajaId: Int,
    @SerializedName("tipo")     val tipo: String,
    @SerializedName("concepto") val concepto: String,
    @SerializedName("monto")    val monto: Double
)
