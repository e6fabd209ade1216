/*
 * Gson-mapped caja summary plus a list of ApunteCaja entries.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Absent keys leave a default CajaResumen and an empty list.
 */
data class MovimientosData(
    @SerializedName("caja")        val caja: CajaResumen = CajaResumen(),
    @SerializedName("movimientos") val movimientos: List<ApunteCaja> = emptyList()
)
