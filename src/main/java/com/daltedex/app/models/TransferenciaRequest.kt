/*
 * Gson body moving monto from caja_origen to caja_destino; concepto is an empty string unless
 * given.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class TransferenciaRequest(
    @SerializedName("caja_origen") val origen: Int,
    @SerializedName("caja_destino") val destino: Int,
    @SerializedName("monto") val monto: Double,
    @SerializedName("concepto") val concepto: String = ""
)
