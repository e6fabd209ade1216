package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Totales del historial. */
data class TotalesHistorial(
    @SerializedName("entra") val entra: Double = 0.0,
    @SerializedName("sale") val sale: Double = 0.0,
    @SerializedName("saldo") val saldo: Double = 0.0,
    @SerializedName("n") val cuantos: Int = 0
)
