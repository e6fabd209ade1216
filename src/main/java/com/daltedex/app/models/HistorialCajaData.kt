/*
 * Carries a cash history response for a desde–hasta range, with its totals and the individual
 * movements, parsed by Gson.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so absent keys yield empty values.
 */
data class HistorialCajaData(
    @SerializedName("desde")       val desde: String                       = "",
    @SerializedName("hasta")       val hasta: String                       = "",
    @SerializedName("totales")     val totales: TotalesHistorial           = TotalesHistorial(),
    @SerializedName("movimientos") val movimientos: List<ApunteHistorial>  = emptyList()
)
