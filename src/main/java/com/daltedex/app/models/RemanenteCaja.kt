/*
 * Pairs a required caja_id with nullable fecha and cobrador and a remanente amount defaulting to
 * 0.0.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class RemanenteCaja(
    @SerializedName("caja_id") val cajaId: Int,
    @SerializedName("fecha") val fecha: String? = null,
    @SerializedName("cobrador") val cobrador: String? = null,
    @SerializedName("remanente") val remanente: Double = 0.0,
)
