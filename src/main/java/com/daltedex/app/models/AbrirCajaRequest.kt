/*
 * Gson request body for opening a caja, where tipo and base are required and dia, cobrador_id and
 * solicitud_id default to null.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class AbrirCajaRequest(
    @SerializedName("tipo")        val tipo: String,
    @SerializedName("base")        val base: Double,
    @SerializedName("dia")         val dia: String? = null,
    @SerializedName("cobrador_id") val cobradorId: Int? = null,
    @SerializedName("solicitud_id") val solicitudId: Int? = null
)
