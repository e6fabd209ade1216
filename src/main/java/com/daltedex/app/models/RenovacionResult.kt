/*
 * Gson fills this result's three fields from the JSON keys named in each @SerializedName
 * annotation.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class RenovacionResult(
    @SerializedName("nuevo_id") val nuevoId: Int,
    @SerializedName("entregar") val entregar: Double,
    @SerializedName("saldo_anterior") val saldoAnterior: Double
)
