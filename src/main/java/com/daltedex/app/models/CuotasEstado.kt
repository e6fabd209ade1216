/*
 * Counts installments by state, read by Gson from JSON keys; absent keys stay zero.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class CuotasEstado(
    @SerializedName("pendiente") val pendiente: Int = 0,
    @SerializedName("parcial")   val parcial:   Int = 0,
    @SerializedName("pagada")    val pagada:    Int = 0
)
